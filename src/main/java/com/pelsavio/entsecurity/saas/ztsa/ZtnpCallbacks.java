/*
 * Receives the remote service's callbacks through a single Stub instance, which
 * ZtnpAgent.startRemote hands to start and startFast, and turns them into stored preferences,
 * status changes, events and calls back into ZtnpAgent. Start and runtime failures split on
 * isForceLogoutCode: the four force-logout codes clear credentials and stop, and every other code
 * goes to retryOnError. Token, IP, domain and tunnel IP updates are persisted, with VPN stops and
 * the app-list refresh run on BackgroundExecutor. Block notifications from onNotify are throttled
 * per app name through lastNotifyTimes, and getErrorName and getErrorMessage turn numeric codes
 * into log labels and user-facing text.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.content.Intent;
import android.text.TextUtils;

import com.pelsavio.android.base.util.LastUsedMap;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.unified.helpers.TimeUtils;
import com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback;

import app.support.BackgroundExecutor;
import app.support.NotificationHelper;

import app.about.AppInfo;
import app.blockpage.SyncThrottledCache;
import app.zenderen.AndroidUtils;
import app.risk.BlockInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZtnpCallbacks {
    private static final String TAG = "Ztsa.ZtnpCallback";

    /**
     * Last notification time in milliseconds, keyed by the appName from onNotify.
     */
    public static final LastUsedMap<String, Long> lastNotifyTimes = new LastUsedMap<>(16, true);

    public static final ZtnpRemoteServiceCallback callback = new ZtnpRemoteServiceCallback.Stub() {

        @Override
        public void onStartSuccess(String info) {
            Log.info(TAG, "onStartSuccess: " + info);
            // Clearing the restart flag and count gives any later failure a fresh three retries.
            ZtnpAgent.resetRestartingFlag("Started successfully");
            ZtsaPreferences.setZtnpStatus(ZtsaStatus.CONNECTED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_CONNECTED));
            // Wakes any thread blocked in ZtnpAgent.awaitTraffic.
            ZtnpAgent.notifyTrafficStart();
        }

        @Override
        public void onStartFail(int error) {
            Log.error(TAG, "onStartFail: " + error + ", " + getErrorName(error));
            // Codes 108, 109, 303 and 304 end the session instead of retrying.
            if (isForceLogoutCode(error)) {
                onForceLogout(error);
            } else {
                ZtnpAgent.retryOnError(error);
            }
        }

        @Override
        public void onForceLogout(int error) {
            Log.info(TAG, "onForceLogout: " + getErrorName(error));
            ZtsaPreferences.setZtnpToken(null);
            ZtsaPreferences.setZtnpCookie(null);
            ZtsaPreferences.setZtnpError(error);
            ZtnpAgent.resetRestartingFlag("onForceLogout " + error);
            // relogin true keeps the force-logout code just stored instead of letting it become
            // 90000.
            ZtnpAgent.stopAndUnbind("ForceLogout: " + getErrorName(error), true);
        }

        @Override
        public void onStop() {
            Log.info(TAG, "onStop");
            ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_STOPPED));
            // The VPN is stopped only when no restart is pending, so an error-driven restart
            // leaves it running; the stop runs off the binder thread.
            if (VpnUtil.isTmVpnRunning() && !ZtnpAgent.isRestartFlagSet()) {
                BackgroundExecutor.execute(this::notifyVpnStopped);
            }
        }

        private void notifyVpnStopped() {
            VpnUtil.stopVpn(AppInfo.appContext);
        }

        @Override
        public void OnRuntimeError(int error) {
            Log.error(TAG, "OnRuntimeError: " + error + ", " + getErrorName(error));
            // Same split as onStartFail: force-logout codes end the session, and the rest count
            // toward the three restarts.
            if (isForceLogoutCode(error)) {
                onForceLogout(error);
            } else {
                ZtnpAgent.retryOnError(error);
            }
        }

        @Override
        public void onIpListUpdate(List<String> ips) {
            Log.debug(TAG, "onIpListUpdate: " + ips);
            ZtsaPreferences.setIpRanges(ips);

        }

        @Override
        public void onDomainListUpdate(List<String> list) {
            Log.debug(TAG, "onDomainListUpdate: " + list);
            ZtsaPreferences.setDomains(list);
        }

        @Override
        public void onTunIpUpdate(String newIp) {
            String oldIp = ZtsaPreferences.getZtnpTunIp();
            Log.info(TAG, "onTunIpUpdate: " + oldIp + "-->" + newIp);

            // A tunnel IP update also marks the connection CONNECTED.
            ZtsaPreferences.setZtnpStatus(ZtsaStatus.CONNECTED);
            ZtsaPreferences.setZtnpTunIp(newIp);

            // The VPN is stopped when reconfiguration is needed or the stored IP differs from the
            // previous one; the comparison uses the value just read back from preferences.
            if (VpnUtil.isTmVpnRunning() && (VpnUtil.isReconfigureNeeded() || !ZtsaPreferences.getZtnpTunIp().equals(oldIp))) {
                BackgroundExecutor.execute(this::notifyTunIpUpdated);
            }
        }

        private void notifyTunIpUpdated() {
            VpnUtil.stopVpn(AppInfo.appContext);
        }

        @Override
        public void onTokenUpdate(String newToken) {
            Log.debug(TAG, "onTokenUpdate");
            // The token replaces the cookie as the credential, so later starts take the startFast
            // path; the app list is then fetched with the new token.
            ZtsaPreferences.setZtnpToken(newToken);
            ZtsaPreferences.setZtnpCookie(null);
            BackgroundExecutor.execute(ZtnpResourceUpdater::updateAppList);
        }

        @Override
        public void onTokenExpire() {
            Log.info(TAG, "onTokenExpire");
            ZtsaPreferences.setZtnpToken(null);
            ZtsaPreferences.setZtnpCookie(null);
            ZtnpAgent.resetRestartingFlag("onTokenExpire");
            // relogin false lets setNotLoggedError store 90000, since the restart flag was just
            // cleared, unless a force-logout code is already stored.
            ZtnpAgent.stopAndUnbind("onTokenExpire", false);
        }

        @Override
        public void onNotify(String data) {
            Log.debug(TAG, "onNotify: " + data);

            try {
                long now = TimeUtils.now();
                JSONObject json = new JSONObject(data);
                // appName keys the throttle and fills the notification title; without it the key
                // is "ztnp.server".
                String ipOrDomain = json.optString("appName", "ztnp.server");
                // A name never seen starts at 0 and so passes the 60000 ms check; for example,
                // with now at 100000 and a last time of 70000 the gap is 30000 and the call
                // returns.
                Long lastNotifyTime = lastNotifyTimes.get(ipOrDomain);
                if (lastNotifyTime == null) {
                    lastNotifyTime = 0L;
                }

                // at most one notification per app within a minute
                if (Math.abs(now - lastNotifyTime) < 60000)
                    return;

                String category = json.optString("reason", "0");
                int reason = AndroidUtils.safeParseInt(category);
                // A reason of 0 or less, including the default "0" when absent, shows nothing and
                // leaves the throttle time unchanged.
                if (reason > 0) {
                    BlockInfo blockInfo = new BlockInfo();
                    blockInfo.blockedType = 0;
                    blockInfo.risk = 1000;
                    blockInfo.category = reason;

                    // The time is recorded only when a notification is actually shown.
                    lastNotifyTimes.put(ipOrDomain, now);
                    SyncThrottledCache.syncThrottled(
                            AppInfo.appContext, true, ipOrDomain, "", blockInfo);

                    Intent msgIntent = new Intent(AppInfo.appContext, WtpHistoryActivity.class);
                    NotificationHelper.showNotification(AppInfo.appContext, "NTF_CHANNEL_MSG",
                            40020, msgIntent,
                            AppInfo.appContext.getString(R.string.ztnp_block_notification_title, ipOrDomain),
                            ZtsaHelper.getBlockTypeName(reason));
                }
            } catch (Exception e) {
                // Malformed JSON and any other failure are printed, and the callback returns
                // normally to the remote.
                e.printStackTrace();
            }
        }
    };

    /**
     * These four codes trigger onForceLogout in the callbacks and also keep setNotLoggedError from
     * overwriting the stored error.
     */
    public static boolean isForceLogoutCode(int error) {
        return error == 108
                || error == 109
                || error == 303
                || error == 304;
    }

    public static Map<Integer, String> errorMessages = null;
    /**
     * Builds the name table on the first call under the class lock; unknown codes fall back to
     * "ERROR", so 999 gives "ERROR(999)" and 108 gives "ERROR_CODE_FORCE_LOGOUT(108)".
     */
    public static synchronized String getErrorName(int error) {
        if (errorMessages == null) {
            errorMessages = new HashMap<>();
            errorMessages.put(90000, "ERROR_NOT_LOGIN");
            errorMessages.put(90001, "ERROR_ACCOUNT_MISMATCHED");
            errorMessages.put(90200, "ERROR_NETWORK");
            errorMessages.put(94444, "ERROR_PROGRESS_DIED");

            errorMessages.put(108, "ERROR_CODE_FORCE_LOGOUT");
            errorMessages.put(303, "ERROR_CODE_HIGH_USER_RISK");
            errorMessages.put(109, "ERROR_CODE_NEED_SIGN_AGAIN");
            errorMessages.put(304, "ERROR_CODE_UNSUPPORTED_TLS_VERSION");

            errorMessages.put(101, "ERROR_CODE_INIT_CONFIG_NOT_FOUND");
            errorMessages.put(102, "ERROR_CODE_INIT_CONFIG_NOT_VALID");
            errorMessages.put(103, "ERROR_CODE_INIT_CONFIG_READ_FAIL");
            errorMessages.put(201, "ERROR_CODE_LOGIN_FAIL");
            errorMessages.put(202, "ERROR_CODE_RELAY_FAIL");
            errorMessages.put(301, "ERROR_CODE_GET_TOKEN_FAIL");
            errorMessages.put(302, "ERROR_CODE_GET_CONFIG_FAIL");
            errorMessages.put(401, "ERROR_CODE_SOME_SERVICE_FAIL");
            errorMessages.put(402, "ERROR_CODE_START_SERVICE_EXCEPTION");
        }

        StringBuilder msg = new StringBuilder();
        String errorKey = errorMessages.get(error);
        return msg.append(TextUtils.isEmpty(errorKey) ? "ERROR" : errorKey)
                .append("(").append(error).append(")").toString();
    }

    public static String getErrorMessage(int error) {
        // 108 and 303 share the high-risk text; codes without their own case, 304 among them, use
        // the common string formatted with the code.
        switch (error) {
            case 108:
            case 303:
                return AppInfo.appContext.getString(R.string.ztsa_error_account_high_risk);

            case 109:
                return AppInfo.appContext.getString(R.string.ztsa_error_need_resign);

            case 90000:
                return AppInfo.appContext.getString(R.string.ztsa_error_not_login);

            case 90001:
                return AppInfo.appContext.getString(R.string.ztsa_error_account_mismatched);

            case 90200:
                return AppInfo.appContext.getString(R.string.ztsa_error_network_connection);

            default:
                return AppInfo.appContext.getString(R.string.ztsa_error_common, error);
        }
    }
}
