/*
 * Installs a configuration profile sent as raw bytes under "Payload". The ProfileParser instance
 * parses the bytes and builds a profile Bundle, both using the "Wipeable" flag; that Bundle is
 * broadcast with action policy_deployment.hmdm.pelsavio.com, and afterwards its "Profile" entry
 * goes to ProfileManager.installProfile, whose result is the response.
 */
package commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;

import app.manager.ProfileManager;
import profile.ProfileParser;

import java.io.IOException;

public class InstallProfileCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.InstallProfile";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.info(TAG, "Execute -- begin");
        Bundle data = null;
        byte[] payload = params.getByteArray("Payload");
        // A missing payload fails with EINVAL before any parsing.
        if (payload == null) {
            throw POSIXError.EINVAL;
        }
        try {
            ProfileParser pm = ProfileParser.getInstance(context);
            // Wipeable defaults to false when absent, and both calls read it the same way; a false
            // parse result ends the command with EINVAL.
            if (pm.parse(payload, params.getBoolean("Wipeable", false)) == false) {
                Log.info(TAG, "invalid general profile");
                throw POSIXError.EINVAL;
            }

            data = pm.buildProfileBundle(params.getBoolean("Wipeable", false));

            try {
                // Serializing is only for the log; an IOException here is printed and installation
                // goes on.
                Log.error(TAG, "[Payload]: \n" + BundleSerializer.serialize(data));
            } catch (IOException e) {
                e.printStackTrace();
            }

            final Intent intent = new Intent("policy_deployment.hmdm.pelsavio.com");
            intent.putExtra("Payload", data);

            Log.info(TAG, "Broadcast : policy_deployment.hmdm.pelsavio.com");

            context.sendBroadcast(intent);
        } catch (Error e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw POSIXError.EPERM;
        }

        return ProfileManager.getInstance(context).installProfile(data
                .getBundle("Profile"));
    }
}
