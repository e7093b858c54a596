/*
 * Checks that protection is enabled, throwing EACCES if not, then returns a Bundle with
 * ResponseType "EraseDevice" and the unchanged params as ResponseValue. It erases nothing itself;
 * it only builds this response.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;

import app.manager.ProfileManager;

public class EraseDeviceCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.EraseDevice";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        ProfileManager m = ProfileManager.getInstance(context);
        if (!m.isProtectionEnabled()) {
            throw POSIXError.EACCES;
        }
        Log.info(TAG, "Execute -- begin");
        Bundle data = new Bundle();
        data.putString("ResponseType", "EraseDevice");
        data.putBundle("ResponseValue", params);
        return data;
    }
}
