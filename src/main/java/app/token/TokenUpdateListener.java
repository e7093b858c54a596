/*
 * Handles the SaaS reply that carries a new token. With data present, it stores a non-empty token.
 * If the request path is the MDM register path and the reply has a device id, it stores the id,
 * starts the main service and job service when not running, and resets the scan engine. Otherwise
 * it resets the engine only if the service is already running. Whether or not data was present, it
 * refreshes GlobalState from stored values, removes the device id key from BaseConfig and requests
 * policy and approved apps, plus ZTSA status in ZTSA mode. Failures are ignored.
 */
package app.token;

import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanInitializer;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.service.JobScheduleService;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;

import app.about.AppInfo;
import app.config2.BaseConfig;
import app.core.AppPrefs;
import app.zenderen.GlobalState;

import org.json.JSONObject;

public class TokenUpdateListener implements SaasNetApi.ResponseCallback {
    @Override
    public void onSuccess(String path, String api, JSONObject data) {
        Log.info("update to new token");
        if (data != null) {
            // optString yields an empty string when "token" is absent, so a reply without it keeps
            // the stored token.
            String token = data.optString("token");
            if (!TextUtils.isEmpty(token)) {
                PreferenceStore.setToken(token);
            }

            // A reply on the register path that lacks device_id takes the else branch, like a
            // refresh.
            String id = data.optString("device_id");
            if (!TextUtils.isEmpty(id) && path.equals(AppPrefs.getMdmRegisterPath())) {// if mdm register
                PreferenceStore.setMdmDeviceId(id);
                // The services are started only when not already running, so a second register
                // reply does not start them again.
                if (!MainService.isRunning()) {
                    MainService.start(AppInfo.appContext, "TokenCallback");
                    JobScheduleService.startJobService(AppInfo.appContext);
                }
                Log.info("reset Engine ...");
                ScanInitializer.reset(AppInfo.appContext);
                Log.info("Engine reset.");
            } else { // if refresh register
                if (MainService.isRunning()) { // update engine if service is running
                    ScanInitializer.reset(AppInfo.appContext);
                }
            }
        }
        // Runs even when data is null, re-reading the stored ids, email and device name so
        // GlobalState matches what is now saved.
        GlobalState.setUserId(PreferenceStore.getDeviceId());
        GlobalState.setChannel(PreferenceStore.getEmail());
        GlobalState.setBuildId(AppPrefs.getDeviceName());
        GlobalState.setAppName(StringHelper.getJwtCid(AppPrefs.getActiveToken()));

        BaseConfig.getInstance().removeKey(PreferenceStore.getDeviceId());

        // The follow-up requests are sent after every successful reply, including one with no
        // data.
        SaasNetApi.requestPolicy(true);
        SaasNetApi.requestApprovedApps(true);

        if (SaaSConst.isZtsaMode())
            SaasNetApi.requestZtsaStatus(true);
    }

    @Override
    public void onFailure() {
    }
}
