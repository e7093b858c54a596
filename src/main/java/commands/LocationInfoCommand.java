/*
 * Starts a location request whose answer arrives later. It needs protection enabled and at least
 * one location permission granted, or it throws EACCES. It then passes its second argument to
 * LocationInfoCommandReceiver.requestLocation and throws MDMError.EASYNC instead of returning, so
 * the caller gets no immediate result.
 */
package commands;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;
import com.pelsavio.dalvavan.server.location.LocationInfoCommandReceiver;
import com.pelsavio.dalvavan.server.mdm.MDMError;

import app.manager.ProfileManager;

public class LocationInfoCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.LocationInfo";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.error(TAG, "execute");
        ProfileManager m = ProfileManager.getInstance(context);
        if (!m.isProtectionEnabled()) {
            Log.error(TAG, "execute/m.isMDMCommandAllowable(): false, exit");
            throw POSIXError.EACCES;
        }
        // The && means the check fails only when both permissions are denied; coarse location
        // alone is enough to continue.
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED
                && context
                .checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            Log.error(TAG, "execute/location permission not granted, exit");
            throw POSIXError.EACCES;
        }

        LocationInfoCommandReceiver.requestLocation(context, serialNumber);
        Log.error(TAG,"execute/exit");
        // The result is delivered later by the receiver
        throw MDMError.EASYNC;
    }
}
