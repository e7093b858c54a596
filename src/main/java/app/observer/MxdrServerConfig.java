/*
 * Supplies the rating server host to a wtpcore Listener, which is enabled only while the license
 * manager reports a valid license.
 */
package app.observer;

import wtpcore.Listener;

import app.evdevan.WtpPreferences;

import agent.core.AppSettings;

public class MxdrServerConfig implements Listener {

  // The rating servers are settings in the WTP store; the hosts below are only their defaults.
  public static final String KEY_SERVER_BROWSER = "rating_server_browser";
  public static final String KEY_SERVER = "rating_server";

  @Override
  public boolean isEnabled() {
    return AppSettings.sLicenseManager.isValid();
  }

  @Override
  public String getServer(boolean shouldUseImCpServer) {
    // The flag picks the key: true reads KEY_SERVER_BROWSER and false reads KEY_SERVER, and each
    // key falls back to its own default host when the store has no value.
    return shouldUseImCpServer
        ? WtpPreferences.prefs.decodeString(KEY_SERVER_BROWSER, "mxdr1-0.url.service.example")
        : WtpPreferences.prefs.decodeString(KEY_SERVER, "mxdr1-0-im.url.service.example")
    ;
  }
}
