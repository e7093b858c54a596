/*
 * Sets the migrated-legacy flag in PreferenceStore to true and returns null; running it again
 * leaves the flag true, and params are ignored.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.dalvavan.server.foundation.Error;

public class MigratedCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.Migrated";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.info(TAG, "execute");
        PreferenceStore.setMigratedLegacy(true);
        return null;
    }
}
