/*
 * Starts the VPN through a short-lived activity. launchVpnAgent starts this activity with a
 * start-VPN extra, or starts MainActivity instead when it is resumed. With the extra set, onResume
 * asks VpnUtil to start the VPN and then polls on the handler with growing delays until the VPN
 * runs. Without the extra, the user is sent on to the main screen. The consent result comes back
 * through onActivityResult, which hands it to VpnUtil and closes the activity.
 */
package com.pelsavio.entsecurity.common.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Window;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;

import java.util.ArrayList;

import app.evdevan.WtpPreferences;

import agent.core.AppSettings;

public class VpnAgentActivity extends Activity
{
  private static final String TAG = "VpnAgentActivity";
  /**
   * Runs the delayed VPN checks; it is set to null in onDestroy, so later scheduleCheck calls post
   * nothing.
   */
  public Handler handler = new Handler();

  /**
   * Delay in milliseconds before the next check; checkVpnAndRetry doubles it, and nothing resets
   * it between resumes.
   */
  public int retryDelay = 500;
  public boolean startVpn = false;

  public static void launchVpnAgent(Context context) {
    Intent intent = new Intent(context, VpnAgentActivity.class);
    final BaseLightDarkActivity activity = MainActivity.getInstance();
    // When MainActivity is in the foreground, the start-VPN request goes to it rather than to this
    // activity.
    if (activity != null && activity.isResumed()) {
      intent = new Intent(context, MainActivity.class);
    }

    intent.putExtra("EXTRA_START_VPN", true);
    intent.setFlags(272629760);

    context.startActivity(intent);

    Log.error(TAG, "start vpn by " + intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.info(TAG, "onActivityResult");

    super.onActivityResult(requestCode, resultCode, data);

    if (VpnUtil.onVpnResult(this, requestCode, resultCode))
      Log.info(TAG, "onVpnDataCallback");
    else
      Log.error(TAG, "Failed to start VPN service, result: " + resultCode);

    // The activity closes whether or not the VPN started.
    finish();
  }

  @Override
  public void onCreate(Bundle state) {
    Log.warn(TAG, "onCreate");

    super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(state);
    super.setContentView(R.layout.empty_view);

    Intent intent = getIntent();
    startVpn = intent.getBooleanExtra("EXTRA_START_VPN", false);

    if (!WtpPreferences.isVpnEnabled()) {
      finish();
    }

    if (!startVpn)
      openMainScreen();
  }

  @Override
  public void onDestroy() {
    Log.error(TAG, "onDestroy");

    super.onDestroy();

    handler.removeCallbacksAndMessages(null);
    handler = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.warn(TAG, "onResume, startVpn: " + startVpn);
    if (startVpn) {
      if(WtpPreferences.isVpnEnabled()) {
        VpnUtil.startVpn(new ArrayList<>(VpnUtil.getSupportedApps(this)), this);
      }

      if (VpnUtil.isTmVpnRunning()) {
        finish();
      }

      scheduleCheck(retryDelay);
    } else {
      openMainScreen();
    }
  }

  public final void openMainScreen() {
    Intent nav = new Intent(this, MainActivity.class);
    // The main screen opens on the secure access tab when that feature is on, and on the wtp tab
    // otherwise.
    int value = AppSettings.INSTANCE.isSecureAccessEnabled() ? R.id.navigation_secure_access : R.id.navigation_wtp;
    nav.putExtra("EXTRA_NAV_ID", value);
    startActivity(nav);
    finish();
  }

  // Polls until the VPN is up, doubling the delay each time and giving up past two minutes.
  private void checkVpnAndRetry() {
    if (VpnUtil.isTmVpnRunning()) {
      finish();
    } else {
      // From the first 500 ms check, later checks run after 1000, 2000, 4000, 8000, 16000, 32000
      // and 64000 ms; doubling to 128000 passes the cap and polling stops.
      retryDelay *= 2;
      if (retryDelay < DateUtils.MINUTE_IN_MILLIS * 2) {
        scheduleCheck(retryDelay);
      }
    }
  }

  public final void scheduleCheck(int delay) {
    try {
      if(handler != null) {
        handler.postDelayed(() -> checkVpnAndRetry(), delay);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
