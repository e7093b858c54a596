/*
 * Asks the scan engine to update right away and returns null, so no update result is part of the
 * response; params are ignored.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import protection.ProtectionModules;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;

public class UpdateNowCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.UpdateNow";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.info(TAG, "execute");
        ProtectionModules.ScanEngine2.updateNow();
        return null;
    }
}
