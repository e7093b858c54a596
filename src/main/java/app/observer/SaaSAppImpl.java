package app.observer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ui.PolicyActivity;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.StringHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import agent.core.AgentInitializer;
import app.about.AppInfo;
import app.core.AppPrefs;
import app.token.SaasNetApi;
import app.token.TokenUpdateListener;
import app.token2.ListenerFactory;
import app.wifi2.WifiEventObserver;
import com.pelsavio.unified.helpers.PreferenceStore;
import model.AppCallbacks;
import monitor.TelemetryReporter;
import scanconfig.EngineConfig;
import model.MessageListener;
import model.StatusProvider;

/**
 * The SaaS product agent (XdrApp.setUnifiedAgent, every product code but DALVAVAN). init() installs
 * the SaaS policy, the enrollment state kept in the app's own stores and the push handler.
 */
public class SaaSAppImpl implements AppCallbacks, AgentInitializer {
    private static final String TAG = "SaaSAppImpl";

    private final SaaSPolicyConfig policyConfig = new SaaSPolicyConfig();
    private WtpEventObserver wtpEventObserver;

    @Override
    public Const.ProductCode getProductCode() {
        return Const.ProductCode.SAAS;
    }

    @Override
    public void init() {
        Installer.install(this, policyConfig, new EnrollmentStatus(), new PushHandler(), null);
        // Where each SaaS reply goes: the token replies, secure-access config and SWG token, and
        // the approved apps the scanner trusts.
        SaasNetApi.register(SaasNetApi.PATH_REFRESH_TOKEN, new TokenUpdateListener());
        SaasNetApi.register(AppPrefs.getMdmRegisterPath(), new TokenUpdateListener());
        SaasNetApi.register(SaasNetApi.PATH_ZTSA_STATUS, ListenerFactory.createTokenCallback());
        SaasNetApi.register(SaasNetApi.PATH_SWG_TOKEN, ListenerFactory.createTokenUpdateCallback());
        SaasNetApi.register(SaasNetApi.PATH_APPROVED_APPS, new SaasNetApi.ResponseCallback() {
            @Override
            public void onSuccess(String path, String api, JSONObject data) {
                ScanManager.updateApprovedApps(data);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public EngineConfig getEngineConfig() {
        return new EngineConfig(PreferenceStore.getDeviceId(), AppPrefs.getPatternServer());
    }

    @Override
    public void onAppStart() {
        // An enrolled client refreshes its policy and, in ZTSA mode, its secure-access state.
        if (SaaSConst.isFeatureEnabled()) {
            SaasNetApi.requestPolicy(false);
            if (SaaSConst.isZtsaMode()) {
                SaasNetApi.requestZtsaStatus(false);
            }
        }
    }

    @Override
    public void onReferrerSaved() {
        // Enroll parameters arrived (deep link or install referrer): the enrollment screen starts
        // the enrollment with them once (EnrollController.onResume).
        Log.info(TAG, "enroll parameters saved");
        AppPrefs.setParamAutoSet(true);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        Log.info(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
        if (SaaSConst.isFeatureEnabled()) {
            SaasNetApi.sendDeviceInfo(false);
        }
    }

    @Override
    public void onEvent(BaseEvent event) {
        switch (event.getType()) {
            case ACTION_NETWORK_CHANGED:
                if (SaaSConst.isFeatureEnabled() && SaaSConst.isZtsaMode()) {
                    SaasNetApi.requestZtsaStatus(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onJobRun(int jobId, int jobSubId) {
        // The periodic job keeps the policy and approved apps in step with the server.
        if (!SaaSConst.isFeatureEnabled()) {
            return;
        }
        if (StringHelper.isTokenNearExpiry(AppPrefs.getToken())) {
            SaasNetApi.refreshToken();
        }
        SaasNetApi.requestPolicy(false);
        SaasNetApi.requestApprovedApps(false);
        if (SaaSConst.isZtsaMode()) {
            SaasNetApi.requestZtsaStatus(false);
        }
        TelemetryReporter.checkSystemState(false);
    }

    @Override
    public synchronized void start() {
        if (wtpEventObserver == null) {
            wtpEventObserver = new WtpEventObserver(AppInfo.appContext);
        }
        if (!EventBus.getDefault().isRegistered(wtpEventObserver)) {
            EventBus.getDefault().register(wtpEventObserver);
        }
        WifiEventObserver.registerIfNeeded();
    }

    @Override
    public synchronized void stop() {
        if (wtpEventObserver != null && EventBus.getDefault().isRegistered(wtpEventObserver)) {
            EventBus.getDefault().unregister(wtpEventObserver);
        }
        WifiEventObserver.unregisterIfNeeded();
    }

    @Override
    public void uninstall(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    @Override
    public void openPolicy(Context context) {
        Intent intent = new Intent(context, PolicyActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Enrollment state from the app's own stores: the token the server returned at registration
     * (or the enroll deep link carried), valid and with the EULA accepted (SaaSConst.isEnabledFor);
     * the credit flag the server reports.
     */
    public static class EnrollmentStatus implements StatusProvider {
        @Override
        public boolean isValid() {
            return SaaSConst.isFeatureEnabled();
        }

        @Override
        public boolean isActive() {
            return isValid() && AppPrefs.isCreditValid();
        }

        @Override
        public boolean isLicensed() {
            return isActive();
        }

        @Override
        public boolean isActivated() {
            return AppPrefs.isCreditValid();
        }
    }

    /** FCM: a new token is reported with the device info; a push asks for the current policy. */
    public static class PushHandler implements MessageListener {
        @Override
        public void onNewToken(String token) {
            if (SaaSConst.isFeatureEnabled()) {
                SaasNetApi.sendDeviceInfo(true);
            }
        }

        @Override
        public void handleMessage(RemoteMessage message) {
            Log.info(TAG, "push message " + message.getData());
            if (SaaSConst.isFeatureEnabled()) {
                SaasNetApi.requestPolicy(true);
            }
        }
    }
}
