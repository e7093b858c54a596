package app.token;

import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppPrefs;

/**
 * The SaaS policy the server last sent (SaasNetApi.requestPolicy), kept in AppPrefs.lastPolicy: a
 * flat JSON object of policy keys. Each flag answers from its key (absent = off); the tunnel and
 * SWG states answer from the secure-access preferences.
 */
public class ProtectionState {
    private static final String TAG = "ProtectionState";
    private static final ProtectionState INSTANCE = new ProtectionState();

    private JSONObject policies;

    public static ProtectionState getInstance() {
        return INSTANCE;
    }

    /** Stores a policy reply; it is applied by every reader from now on. */
    public synchronized void applyPolicy(JSONObject policy) {
        policies = policy;
        AppPrefs.setLastPolicy(policy.toString());
        Log.info(TAG, "policy applied: " + policy.length() + " keys");
    }

    /** The applied policy, or null when none was received. */
    public synchronized JSONObject getPolicies() {
        if (policies == null) {
            String stored = AppPrefs.getLastPolicy();
            if (!TextUtils.isEmpty(stored)) {
                try {
                    policies = new JSONObject(stored);
                } catch (JSONException e) {
                    Log.warn(TAG, "stored policy unreadable: " + e);
                }
            }
        }
        return policies;
    }

    public boolean flag(String key) {
        JSONObject p = getPolicies();
        return p != null && p.optBoolean(key, false);
    }

    public int level(String key) {
        JSONObject p = getPolicies();
        return p == null ? 0 : p.optInt(key, 0);
    }

    public boolean isPolicyActive() {
        JSONObject p = getPolicies();
        return p != null && p.length() > 0;
    }

    public boolean isActivated() {
        return isPolicyActive();
    }

    public boolean isSecureBrowsingEnabled() {
        return flag("web_guard");
    }

    public boolean isAccessibilityGranted() {
        return flag("accessibility");
    }

    public boolean isDnsBlocked() {
        return flag("dns_block");
    }

    public boolean isAppFilterEnabled() {
        return flag("app_filter");
    }

    public boolean isIpListEnabled() {
        return flag("ip_list");
    }

    public boolean isTrafficBlocked() {
        return flag("traffic_block");
    }

    public boolean isLoggingEnabled() {
        return flag("logging");
    }

    public boolean isSyncEnabled() {
        return flag("sync");
    }

    public boolean isVpnEnabled() {
        return flag("vpn");
    }

    public boolean isAutoReconnect() {
        return flag("auto_reconnect");
    }

    /** A policy newer than the one applied is never held back: nothing is pending. */
    public boolean isUpdatePending() {
        return false;
    }

    public boolean isTunnelConnected() {
        return ZtsaPreferences.isZtnpConnected();
    }

    public boolean isTunnelReady() {
        return ZtsaHelper.isZtnaEnabled() && ZtsaHelper.hasZtnpToken();
    }

    public boolean isSwgReady() {
        return ZtsaPreferences.isSwgConnected();
    }
}
