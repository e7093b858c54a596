package com.pelsavio.dalvavan.server.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

/**
 * Answers a LocationInfo command later: takes one location fix, then hands the result to
 * DalvavanServer.ReplyService (status 1 with the location, or 2 when no provider gives one).
 */
public class LocationInfoCommandReceiver {
    private static final String TAG = "LocationInfoCommandReceiver";

    @SuppressLint("MissingPermission")
    public static void requestLocation(Context context, String commandUUID) {
        Context app = context.getApplicationContext();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (lm != null) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                provider = LocationManager.GPS_PROVIDER;
            else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            Log.warn(TAG, "no location provider");
            reply(app, commandUUID, null);
            return;
        }
        lm.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                reply(app, commandUUID, location);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        }, Looper.getMainLooper());
    }

    static void reply(Context context, String commandUUID, Location location) {
        Intent intent = new Intent(context, DalvavanServer.ReplyService.class);
        intent.setAction("com.pelsavio.dalvavan.action.ReplyService.REPLY");
        intent.putExtra("command_uuid", commandUUID);
        if (location == null) {
            intent.putExtra("status", 2);
        } else {
            Bundle info = new Bundle();
            info.putDouble("Latitude", location.getLatitude());
            info.putDouble("Longitude", location.getLongitude());
            info.putDouble("Altitude", location.getAltitude());
            info.putFloat("HorizontalAccuracy", location.getAccuracy());
            info.putLong("Timestamp", location.getTime());
            Bundle result = new Bundle();
            result.putBundle("LocationInfo", info);
            intent.putExtra("status", 1);
            intent.putExtra("result", result);
        }
        context.startService(intent);
    }
}
