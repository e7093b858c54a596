/*
 * Restarts the always-on VPN when a broadcast arrives, passing the application context to
 * VpnUtil.runAlwaysOnStart on a background executor so that onReceive returns at once.
 */
package com.pelsavio.entsecurity.common.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.Log;

import app.support.BackgroundExecutor;

public class VpnAlwaysOnReceiver extends BroadcastReceiver
{
  private static final String TAG = "VpnAlwaysOnReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.error(TAG, "onReceive: " + intent.getAction());

    BackgroundExecutor.execute(()-> {
      VpnAlwaysOnReceiver.restartVpnAlwaysOn(context);
    });
  }

  public static void restartVpnAlwaysOn(Context context) {
    VpnUtil.runAlwaysOnStart(context.getApplicationContext());
  }

}
