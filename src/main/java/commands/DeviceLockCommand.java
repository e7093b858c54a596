/*
 * Locks the screen at once through the DevicePolicyManager that ProfileManager supplies, but only
 * while protection is enabled; otherwise it throws EACCES and nothing is locked. It returns null,
 * so the command has no response body.
 */
package commands;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;

import app.manager.ProfileManager;

public class DeviceLockCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.DeviceLock";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        ProfileManager m = ProfileManager.getInstance(context);
        Log.error(TAG, "execute " + params.toString());
        if (!m.isProtectionEnabled()) {
            throw POSIXError.EACCES;
        }
        DevicePolicyManager dpm = m.getDevicePolicyManager();
        dpm.lockNow();
        return null;
    }
}
