/*
 * Echoes the request: returns a Bundle with ResponseType "ReEnroll" and the params as
 * ResponseValue, doing no enrollment itself and making no protection check.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;

public class ReEnrollCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.ReEnroll";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.info(TAG, "Execute -- begin");
        Bundle data = new Bundle();
        data.putString("ResponseType", "ReEnroll");
        data.putBundle("ResponseValue", params);
        return data;
    }
}
