/*
 * Turns package-added and package-removed broadcasts into behavior events and hands them to the
 * ScanEngine singleton. onReceive takes the package name from the intent data and picks INSTALL or
 * UNINSTALL from the action. sendBehaviorEvent then wraps a system source, an app target and the
 * action type into one nested Bundle.
 */
package com.pelsavio.mars.marssdk.xdr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanEngine.X_BEHAVIOR_TYPE;
import com.pelsavio.mars.marssdk.scan.ScanEngine.X_BUNDLE_KEY;
import com.pelsavio.mars.marssdk.scan.ScanEngine.X_OBJ_ATTR;
import com.pelsavio.mars.marssdk.scan.ScanEngine.X_OBJ_TYPE;

public class AppMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "AppMonitorReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }


        String packageName = null;
        // Package broadcasts carry a package: URI, so its scheme-specific part is the bare package
        // name. With no data, the name stays null and is still sent.
        Uri intentData = intent.getData();

        if (intentData != null) {
            packageName = intentData.getSchemeSpecificPart();
        }

        // Actions other than these two fall through the switch, and no event is sent for them.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                sendBehaviorEvent(packageName, X_BEHAVIOR_TYPE.INSTALL);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                sendBehaviorEvent(packageName, X_BEHAVIOR_TYPE.UNINSTALL);
                break;
        }
    }

    public void sendBehaviorEvent(String packageName, ScanEngine.X_BEHAVIOR_TYPE type) {

        Bundle systemObj = new Bundle();
        systemObj.putString(X_OBJ_TYPE.TYPE.name(), X_OBJ_TYPE.SYSTEM.name());

        Bundle appObj = new Bundle();
        appObj.putString(X_OBJ_TYPE.TYPE.name(), X_OBJ_TYPE.APP.name());
        appObj.putString(X_OBJ_ATTR.PACKAGE_NAME.name(), packageName);

        Bundle action = new Bundle();
        action.putString(X_OBJ_TYPE.TYPE.name(), type.name());

        // Every key is an enum constant name, so the receiving side has to look the entries up by
        // the same X_BUNDLE_KEY, X_OBJ_TYPE and X_OBJ_ATTR names.
        Bundle event = new Bundle();
        event.putBundle(X_BUNDLE_KEY.SOURCE.name(), systemObj);
        event.putBundle(X_BUNDLE_KEY.TARGET.name(), appObj);
        event.putBundle(X_BUNDLE_KEY.EVENT.name(),action);

        ScanEngine.getInstance().sendEvent(event);
    }
}
