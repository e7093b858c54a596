/*
 * Runs device enrollment in a web view. onCreate builds the registration URL from stored device
 * and user values and loads it, and the page-finish and URL-override hooks watch the navigation
 * until a deep link ends the flow. A deep link that leaves a valid license makes the activity
 * record identity values, start services if needed and send scan and policy requests from a
 * background thread before it closes.
 */
package com.pelsavio.entsecurity.saas.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import app.config2.BaseConfig;
import app.core.AppPrefs;
import app.launch.DeepLinkHandler;
import app.zenderen.GlobalState;
import app.token.SaasNetApi;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanInitializer;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.service.JobScheduleService;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;

import app.support.BackgroundExecutor;

import agent.core.AppSettings;

public class EnrollWebView extends CommonWebview {
    private static final String TAG = "EnrollWebView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setActionBarVisible(false);

        // Query values are appended as stored; work_mode is 0 when the app holds management
        // privileges and 1 otherwise, so a device without privileges gets "&work_mode=1".
        url = SaaSConst.getBaseUrl() + "/ui/ms/android/v1/register?";
        url += "device_id=" + PreferenceStore.getDeviceId();
        url += "&email=" + PreferenceStore.getInputEmail();
        url += "&work_mode=" + (MdmHelper.getHasManagementPrivileges() ? 0 : 1);
        Log.error(TAG, "loading " + url);
        loadUrl(url);
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.info(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void handlePageFinished(final WebView view, final String url) {
        // On the SAML sign-in page the parent's finish handling is skipped; the timer is started
        // with 300000 and the method returns.
        if (url.contains("/sso/?SAMLRequest=")) {
            Log.debug(TAG, "onPageFinished, " + view.getProgress() + ", url: " + url);

            timer.start(300000);

            return;
        }

        super.handlePageFinished(view, url);
    }

    @Override
    public boolean handleUrlOverride(WebView view, String url) {
        // The parent's result is ignored and the return value is decided here: true after
        // consuming a deep link, false for any other URL.
        super.handleUrlOverride(view, url);

        if (DeepLinkHandler.isDeepLink(url)) {
            Log.debug(TAG, "deeplink: " + url);

            // Stored user data is cleared before the link is handled, so what the handler writes
            // is not mixed with values stored earlier.
            AppPrefs.clearAllUserData();
            DeepLinkHandler.handleDeepLink(url);

            if (!TextUtils.isEmpty(PreferenceStore.getEmail())) {
                PreferenceStore.setInputEmail(PreferenceStore.getEmail());
            }

            // The license state after handling the link decides success; the result is reported
            // either way and the activity always finishes.
            boolean isSuccess = AppSettings.sLicenseManager.isValid();
            if (isSuccess) {
                FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_Enroll_Method, FirebaseTracker.EnrollMethod.Input.name());

                GlobalState.setUserId(PreferenceStore.getDeviceId());
                GlobalState.setChannel(PreferenceStore.getEmail());
                GlobalState.setAppName(StringHelper.getJwtCid(AppPrefs.getActiveToken()));
                GlobalState.setBuildId(AppPrefs.getDeviceName());

                BaseConfig.getInstance().removeKey(PreferenceStore.getDeviceId());

                // Services are started only when MainService is not already running, which avoids
                // a second start.
                if (!MainService.isRunning()) {
                    MainService.start(this, TAG);
                    JobScheduleService.startJobService(this);
                }

                BackgroundExecutor.execute(() -> applyScanSettings());
            }

            SaasNetApi.logActivityResult("11", isSuccess);

            Log.info(TAG, "finish");
            finish();

            return true;
        }

        return false;
    }

    /**
     * Runs on the background executor so the requests stay off the UI thread; the scan initializer
     * is reset before the requests, and the security info sent last reads the scan state and
     * threat count after that reset.
     */
    private void applyScanSettings() {
        ScanInitializer.reset(this);
        SaasNetApi.requestPolicy(true);
        SaasNetApi.requestApprovedApps(true);
        SaasNetApi.sendDeviceInfo(true);
        SaasNetApi.sendSecurityInfo(ScanManager.getScanConfig().getScanState(), ScanManager.getScanConfig().getThreatCount(), true);
    }
}
