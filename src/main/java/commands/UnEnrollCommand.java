/*
 * Unenrolls the device through the DalvavanServer instance and returns null, with no check of
 * protection state or params.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

public class UnEnrollCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.UnEnroll";

    public Context mCtx = null;

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        // The application context outlives the caller's context, and the field keeps the one from
        // the latest call.
        mCtx = context.getApplicationContext();
        Log.info(TAG, "UnEnroll command execute.");
        DalvavanServer.getInstance(mCtx).unenroll();
        return null;
    }
}
