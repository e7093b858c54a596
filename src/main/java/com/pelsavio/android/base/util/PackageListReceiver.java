/*
 * Keeps the shared trusted-package list from GlobalState in step with package install and
 * uninstall broadcasts. An added package is appended unless it is already listed or is reported as
 * a system package. A removal that is part of a replace is ignored; otherwise the package leaves
 * the list only when the package manager no longer knows it. All edits happen in place while
 * holding AppListUtil.LOCK.
 */
package com.pelsavio.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import app.zenderen.AppListUtil;
import app.zenderen.GlobalState;
import app.zenderen.PackageUtil;

public class PackageListReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        if (null == context || null == intent) {
            return;
        }

        String action = intent.getAction();
        if (null == action || null == intent.getData()) {
            return;
        }
        // For a package: data URI, the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        synchronized (AppListUtil.LOCK) {
            List<String> trustList = GlobalState.getTrustedPackages();
            if (null == trustList || null == packageName) {
                return;
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // skip duplicated and excluded packages
                if (!trustList.contains(packageName) && !PackageUtil.isSystemPackage(context, packageName)) {
                    trustList.add(packageName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // ignore replacing apk
                boolean bReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (bReplacing) {
                    Log.debug("For replacing, ignore it.");
                } else {
                    try {
                        // This lookup also covers uninstalled and disabled entries; if it
                        // succeeds, the package is still known and stays in the list.
                        AppListUtil.getPackageManager().getPackageInfo(packageName,
                                PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);

                        Log.error("Partly uninstalled app package name: " + packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        // packageName is a String, so this is remove(Object) and drops the first
                        // equal entry.
                        trustList.remove(packageName);
                        Log.error("Uninstalled app package name: " + packageName);
                    }
                }
            }
        }
    }
}
