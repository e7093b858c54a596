/*
 * Receives results from the remote SWG agent through one callback object, which SwgAgent passes on
 * each start, and turns them into stored status, error codes, events and recovery. On an error it
 * records the code, sets STOPPED, posts SWG_ERROR, clears the token for codes 401 and 533, then
 * stops and unbinds. After that it tries one recovery: a status refresh for 533, a delayed rebind
 * if a token remains and the VPN is running, or a token request. A token update replaces the
 * stored cookie. A change in the browser list restarts a running VPN. describeError builds log
 * text and getErrorMessage builds user-facing text.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.text.TextUtils;

import app.about.AppInfo;
import app.token.SaasNetApi;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.ztsaClient.SwgRemoteServiceCallback;

import app.support.BackgroundExecutor;

import app.zenderen.AndroidUtils;
import app.core.AppPrefs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SwgCallbacks {

    /**
     * ERROR_NETWORK is stored in place of the agent's code whenever the network is unavailable.
     * SwgAgent.onSwgDied sets ERROR_PROGRESS_DIED.
     */
    static final int ERROR_NETWORK = 90200;
    static final int ERROR_PROGRESS_DIED = 94444;
    static final int ERROR_CODE_GET_TOKEN_FAIL = 101;
    static final int ERROR_CODE_GET_CONFIG_FAIL = 102;
    static final int ERROR_CODE_GET_PAC_FILE_FAIL = 103;
    static final int ERROR_CODE_SETUP_LOCALPROXY_FAIL = 201;
    static final int ERROR_CODE_BAD_REQUEST = 301;
    static final int ERROR_CODE_SERVER_ERR = 302;
    static final int ERROR_CODE_BAD_URI = 303;
    static final int ERROR_CODE_TOKEN_INVALID = 401;
    static final int ERROR_CODE_BUSINESS_ERROR = 533;
    static final int ERROR_CODE_OTHER = 900;

    public static final SwgRemoteServiceCallback callback = new SwgRemoteServiceCallback.SwgRemoteServiceCallbackStub() {

        @Override
        public void onStartSuccess() {
            Log.info("Ztsa.SwgCallback", "onStartSuccess");
            ZtsaPreferences.setSwgStatus(ZtsaStatus.CONNECTED);
            ZtsaPreferences.setErrorCode(0);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_CONNECTED));
        }

        @Override
        public void onStartFail(int err) {
            Log.info("Ztsa.SwgCallback", "onStartFail: " + describeError(err));
            handleError(err);
        }

        @Override
        public void OnError(int err) {
            Log.info("Ztsa.SwgCallback", "OnError: " + describeError(err));
            handleError(err);
        }

        // Order matters. Stop and unbind come before any rebind, so bindThenStart finds the
        // service unbound and binds afresh.
        public final void handleError(int err) {
            // Example: offline with err 401 stores 90200. The token is still cleared below because
            // those checks use the raw err.
            ZtsaPreferences.setErrorCode(StringHelper.isNetworkAvailable() ? err : ERROR_NETWORK);
            ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_ERROR));
            // Clearing the token makes hasSwgToken false for 401, so the rebind branch is skipped
            // and, if SWG is enabled and the app is logged in, a new token is requested.
            if (err == ERROR_CODE_TOKEN_INVALID || err == ERROR_CODE_BUSINESS_ERROR) {
                ZtsaPreferences.setSwgToken(null);
            }
            SwgAgent.stopAndUnbind(AppInfo.appContext, "Swg " + describeError(err));
            if (err == ERROR_CODE_BUSINESS_ERROR) {
                BackgroundExecutor.execute(SwgCallbacks::refreshZtsaStatus);
            }
            else if (ZtsaHelper.hasSwgToken()) {
                if (VpnUtil.isTmVpnRunning()) {
                    // Blocks the calling thread for 5 seconds before rebinding.
                    AndroidUtils.sleep(5000);
                    SwgAgent.bindThenStart("on Swg error " + describeError(err));
                }
            }
            else if (ZtsaHelper.isSwgEnabled() && AppPrefs.isLoggedIn()) {
                BackgroundExecutor.execute(SwgCallbacks::refreshSwgToken);
            }
        }

        @Override
        public void onTokenUpdate(String s) {
            Log.info("Ztsa.SwgCallback", "onTokenUpdate");
            // With the cookie cleared, the next start takes the token branch in SwgAgent.startSwg.
            ZtsaPreferences.setSwgToken(s);
            ZtsaPreferences.setSwgCookie(null);
        }

        @Override
        public void onTopBrowsersUpdate(List<String> apps) {
            if (apps == null) {
                return;
            }
            Log.info("Ztsa.SwgCallback", "onTopBrowsersUpdate: " + Arrays.toString(apps.toArray()));
            Set<String> oldList = ZtsaPreferences.getSwgApps();
            Set<String> newList = new HashSet<>(apps);
            // The two sets are compared by containment both ways, which ignores order and
            // duplicates. Example: [a, b, a] against a stored {b, a} counts as no change.
            if (oldList.containsAll(newList) && newList.containsAll(oldList)) {
                Log.info("Ztsa.SwgCallback", "onTopBrowsersUpdate: no changes");
                return;
            }
            ZtsaPreferences.saveSwgApps(new HashSet<>(apps));
            Log.info("Ztsa.SwgCallback", "onTopBrowsersUpdate: browsers changed, restart vpn");
            // The new list is saved either way, but the VPN is restarted only if it is running.
            if (VpnUtil.isTmVpnRunning()) {
                VpnUtil.autoRestartVpn(AppInfo.appContext, "Swg Browsers Changed");
            }
        }
    };

    private static void refreshZtsaStatus() {
        SaasNetApi.requestZtsaStatus(false);
    }

    private static void refreshSwgToken() {
        SaasNetApi.requestSwgToken(true);
    }


    /**
     * Built on the first describeError call. That method is synchronized, so the map is filled
     * only once.
     */
    public static Map<Integer, String> errorMessages = null;

    public synchronized static String describeError(int err) {
        if (errorMessages == null) {
            errorMessages = new HashMap<>();
            errorMessages.put(ERROR_NETWORK, "ERROR_NETWORK");
            errorMessages.put(ERROR_PROGRESS_DIED, "ERROR_PROGRESS_DIED");
            errorMessages.put(ERROR_CODE_GET_TOKEN_FAIL, "ERROR_CODE_GET_TOKEN_FAIL");
            errorMessages.put(ERROR_CODE_GET_CONFIG_FAIL, "ERROR_CODE_GET_CONFIG_FAIL");
            errorMessages.put(ERROR_CODE_GET_PAC_FILE_FAIL, "ERROR_CODE_GET_PAC_FILE_FAIL");
            errorMessages.put(ERROR_CODE_SETUP_LOCALPROXY_FAIL, "ERROR_CODE_SETUP_LOCALPROXY_FAIL");
            errorMessages.put(ERROR_CODE_BAD_REQUEST, "ERROR_CODE_BAD_REQUEST");
            errorMessages.put(ERROR_CODE_SERVER_ERR, "ERROR_CODE_SERVER_ERR");
            errorMessages.put(ERROR_CODE_BAD_URI, "ERROR_CODE_BAD_URI");
            errorMessages.put(ERROR_CODE_TOKEN_INVALID, "ERROR_CODE_TOKEN_INVALID");
            errorMessages.put(ERROR_CODE_BUSINESS_ERROR, "ERROR_CODE_BUSINESS_ERROR");
            errorMessages.put(ERROR_CODE_OTHER, "ERROR_CODE_OTHER");
        }
        StringBuilder desc = new StringBuilder();
        String message = errorMessages.get(err);
        // An unknown code such as 555 gives "ERROR(555)". Code 401 gives
        // "ERROR_CODE_TOKEN_INVALID(401)".
        desc.append(TextUtils.isEmpty(message) ? "ERROR" : message)
                .append("(").append(err).append(")");
        return desc.toString();
    }

    public static String getErrorMessage(int err) {
        // Network failures get their own string. All other codes are formatted into one common
        // message with the number.
        if (err == ERROR_NETWORK) {
            return AppInfo.appContext.getString(R.string.ztsa_error_network_connection);
        }
        return AppInfo.appContext.getString(R.string.ztsa_error_common, err);
    }
}
