/*
 * Applies a ZTSA configuration response. It writes any availability flag or server URL that
 * differs into ZtsaPreferences and posts one ZTSA_CONFIG_UPDATE event if anything changed. It then
 * stops a connected agent whose service was turned off or whose URL moved. Last, it requests an
 * SWG token when SWG is enabled and the stored token is missing or invalid.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import com.pelsavio.unified.helpers.StringHelper;

import org.json.JSONObject;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.zenderen.AndroidUtils;
import app.token.SaasNetApi;

import org.greenrobot.eventbus.EventBus;

public class ZtsaConfigListener implements SaasNetApi.ResponseCallback {
    @Override
    public void onSuccess(String url, String data, JSONObject jsonData) {
        if (jsonData != null && data != null) {
            // A missing key reads as false or an empty string, so an absent flag counts as
            // unavailable and an absent URL as an empty server.
            boolean ztnpAvailable = jsonData.optBoolean("ztna_available", false);
            boolean swgAvailable = jsonData.optBoolean("swg_available", false);
            String ztnpFqdnServer = jsonData.optString("ztna_url", "");
            String swgFqdnServer = jsonData.optString("swg_url", "");

            boolean changed = false;
            boolean ztnpUrlChanged = false;
            boolean swgUrlChanged = false;

            // This compares against the effective flag, which also needs ZTSA mode. Outside that
            // mode a reported true differs every time, so it is written again and counts as a
            // change.
            if (ztnpAvailable != ZtsaHelper.isZtnaEnabled()) {
                ZtsaPreferences.setZtnaAvailable(ztnpAvailable);
                changed = true;
            }

            if (swgAvailable != ZtsaHelper.isSwgEnabled()) {
                ZtsaPreferences.setSwgAvailable(swgAvailable);
                changed = true;
            }

            if (!ztnpFqdnServer.equals(ZtsaPreferences.getZtnpFqdnServer())) {
                ZtsaPreferences.setZtnpFqdnServer(ztnpFqdnServer);
                changed = true;
                ztnpUrlChanged = true;
            }
            if (!swgFqdnServer.equals(ZtsaPreferences.getSwgFqdnServer())) {
                ZtsaPreferences.setSwgFqdnServer(swgFqdnServer);
                changed = true;
                swgUrlChanged = true;
            }

            // Posted after all writes so subscribers read the new values; one event covers any
            // number of changes.
            if (changed) {
                EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTSA_CONFIG_UPDATE));
            }

            // These checks stop a connected agent when the service is reported unavailable or
            // its server URL was changed above.
            if (ZtsaPreferences.isSwgConnected()) {
                if (!swgAvailable
                        || swgUrlChanged) {
                    SwgAgent.stopAndUnbind(AppInfo.appContext, "Swg Config OFF");
                }
            }

            if (ZtsaPreferences.isZtnpConnected()) {
                if (!ztnpAvailable
                        || ztnpUrlChanged) {
                    // Clears the stored resource list so that ZtsaHelper.getAppCount and
                    // loadAppList report no apps before the agent is stopped.
                    ZtsaPreferences.setZtnpResources("");
                    ZtnpAgent.stopAndUnbind("Ztnp Config OFF", false);
                }
            }

            // request token
            if (ZtsaHelper.isSwgEnabled()) {
                // Runs after the writes above, so isSwgEnabled reflects the newly reported
                // availability; a token is only requested for a logged-in user.
                if (AppPrefs.isLoggedIn()
                        && (!ZtsaHelper.hasSwgToken() || !StringHelper.isTokenValid(ZtsaPreferences.getSwgToken()))) {
                    AndroidUtils.sleep(1000);
                    SaasNetApi.requestSwgToken(true);
                }
            }
        }
    }

    /**
     * Failures are ignored, and the stored configuration and agent states stay as they were.
     */
    @Override
    public void onFailure() {

    }
}
