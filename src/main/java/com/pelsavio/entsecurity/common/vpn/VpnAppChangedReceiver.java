/*
 * Restarts the VPN when an app that the VPN cares about is installed or removed. onReceive returns
 * early unless protection is enabled, the intent carries an action and a data URI, and the VPN is
 * running in allow mode. The restart itself is handed to a background executor. restartVpnForApp
 * restarts only if the package is in VpnUtil's app list or in the supported apps.
 */
package com.pelsavio.entsecurity.common.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.pelsavio.android.base.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import app.support.BackgroundExecutor;


import app.about.AppInfo;

import agent.core.AppSettings;

public class VpnAppChangedReceiver extends BroadcastReceiver
{
  private static final String TAG = "VpnAppChangedReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    if(!AppSettings.INSTANCE.isProtectionEnabled()) return;

    if (context == null || intent == null || intent.getAction() == null || intent.getData() == null) return;

    if (!VpnUtil.isTmVpnRunning() || !VpnUtil.isAllowModeActive()) return;

    final String action = intent.getAction();
    // For package broadcasts the data URI has the form package:<name>, so the scheme-specific part
    // is the package name.
    final String packageName = intent.getData().getSchemeSpecificPart();
    Log.warn(TAG, action + ", " + packageName);

    try {
      // Only installs and removals matter, and only once VPN consent is granted (the restart runs without an activity).
      if ((action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED))
          && VpnUtil.isTmVpnRunning()
          && VpnService.prepare(context) == null) {
        BackgroundExecutor.execute(()-> {
          VpnAppChangedReceiver.restartVpnForApp(context, packageName, action);
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void restartVpnForApp(Context context, String packageName, String action) {
    ArrayList<String> blackList = VpnUtil.getAppList();
    Collection<String> whiteList = VpnUtil.getSupportedApps(context);

    if ((blackList != null && blackList.contains(packageName)) || (whiteList != null && whiteList.contains(packageName))) {
      Log.info(TAG, action + ", restart VPN since app: " + packageName);
      // The restart uses the application context from AppInfo, not the context passed to the
      // receiver.
      VpnUtil.autoRestartVpn(AppInfo.appContext, packageName + " upgraded");
    }
  }

}
