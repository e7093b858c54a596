package app.token;

import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.core.AppPrefs;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SaaS server's REST client. Every call goes to {base}/api/{path} (base: SaaSConst.baseUrl, else
 * the registration server setting AppPrefs.getXdrRegServer()), carrying the active token as a
 * Bearer token and the device id; requests and replies are JSON objects. A reply reaches the
 * handler the product registered for its path (register), or, for the policy, ProtectionState.
 */
public class SaasNetApi {
    private static final String TAG = "SaasNetApi";

    public static final String PATH_REGIONS = "regions";
    public static final String PATH_POLICY = "policy";
    public static final String PATH_APPROVED_APPS = "approvedapps";
    public static final String PATH_ZTSA_STATUS = "ztsastatus";
    public static final String PATH_SWG_TOKEN = "swgtoken";
    public static final String PATH_TENANT = "tenant";
    public static final String PATH_REFRESH_TOKEN = "refreshtoken";
    public static final String PATH_DEVICE_INFO = "deviceinfo";
    public static final String PATH_SECURITY_INFO = "securityinfo";
    public static final String PATH_NETWORK_INFO = "networkinfo";
    public static final String PATH_EVENT = "event";
    public static final String PATH_WTP_HISTORY = "wtphistory";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Map<String, ResponseCallback> handlers = new HashMap<>();
    private static final Set<String> inFlight = new HashSet<>();

    public interface ResponseCallback {
        void onSuccess(String path, String api, JSONObject data);

        void onFailure();
    }

    /** The product (SaaSAppImpl.init) names the handler of each path's reply. */
    public static synchronized void register(String path, ResponseCallback callback) {
        handlers.put(path, callback);
    }

    static synchronized ResponseCallback handlerOf(String path) {
        return handlers.get(path);
    }

    public static String baseUrl() {
        String base = SaaSConst.getBaseUrl();
        if (TextUtils.isEmpty(base)) {
            base = AppPrefs.getXdrRegServer();
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // ---- region list (registration server) ----

    /** The predefined region -> portal list: the configured registration server. */
    public static String getRegionPortals() {
        try {
            return new JSONObject().put("Default", AppPrefs.getXdrRegServer()).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Fetches the region -> portal list and stores it (AppPrefs.setXdrRegions). Blocking. */
    public static void fetchRegions() {
        Request request = new Request.Builder()
                .url(AppPrefs.getXdrRegServer() + "/api/" + PATH_REGIONS).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                new JSONObject(body); // stored only when it parses
                AppPrefs.setXdrRegions(body);
            }
        } catch (IOException | JSONException e) {
            Log.warn(TAG, "fetchRegions: " + e);
        }
    }

    // ---- requests whose replies set state ----

    public static void requestPolicy(boolean force) {
        get(PATH_POLICY, force);
    }

    public static void requestApprovedApps(boolean force) {
        get(PATH_APPROVED_APPS, force);
    }

    public static void requestZtsaStatus(boolean force) {
        get(PATH_ZTSA_STATUS, force);
    }

    public static void requestSwgToken(boolean force) {
        get(PATH_SWG_TOKEN, force);
    }

    public static void requestTenant() {
        get(PATH_TENANT, false);
    }

    /** Asks for a new token for the active one; the reply goes to the refresh handler. */
    public static void refreshToken() {
        post(PATH_REFRESH_TOKEN, new JSONObject(), true);
    }

    /** Registers an MDM-managed device with its init token, at AppPrefs.getMdmRegisterPath(). */
    public static void registerMdm(String initToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("init_token", initToken);
        } catch (JSONException ignored) {
        }
        post(AppPrefs.getMdmRegisterPath(), body, true);
    }

    // ---- reports ----

    public static void sendDeviceInfo(boolean force) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_name", AppPrefs.getDeviceName());
            body.put("os_version", android.os.Build.VERSION.RELEASE);
            body.put("model", android.os.Build.MODEL);
        } catch (JSONException ignored) {
        }
        post(PATH_DEVICE_INFO, body, force);
    }

    public static void sendSecurityInfo(Object scanStatus, Object scanResult, boolean force) {
        JSONObject body = new JSONObject();
        try {
            body.put("scan_status", String.valueOf(scanStatus));
            body.put("scan_result", String.valueOf(scanResult));
        } catch (JSONException ignored) {
        }
        post(PATH_SECURITY_INFO, body, force);
    }

    public static void sendNetworkInfoWithSsl(String ssid, String bssid, String deviceId,
            boolean mitm, boolean sslMitm, boolean karma, boolean mitmDetected, String certIssue,
            boolean force) {
        JSONObject body = new JSONObject();
        try {
            body.put("ssid", ssid);
            body.put("bssid", bssid);
            body.put("device_id", deviceId);
            body.put("mitm", mitm);
            body.put("ssl_mitm", sslMitm);
            body.put("karma", karma);
            body.put("mitm_detected", mitmDetected);
            body.put("cert_issue", certIssue);
        } catch (JSONException ignored) {
        }
        post(PATH_NETWORK_INFO, body, force);
    }

    public static void reportWtpHistory(String host, String appName, int trimmedLength, int length,
            long time) {
        JSONObject body = new JSONObject();
        try {
            body.put("host", host);
            body.put("app", appName);
            body.put("trimmed_length", trimmedLength);
            body.put("length", length);
            body.put("time", time);
        } catch (JSONException ignored) {
        }
        post(PATH_WTP_HISTORY, body, true);
    }

    public static void logTakeAction(String action, String message) {
        logEvent("action", action, message);
    }

    public static void logDuration(String id, long duration) {
        logEvent("duration", id, String.valueOf(duration));
    }

    public static void reportDuration(String id, long duration) {
        logDuration(id, duration);
    }

    public static void logActivityResult(String id, boolean success) {
        logEvent("result", id, String.valueOf(success));
    }

    private static void logEvent(String type, String name, String value) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("name", name);
            body.put("value", value);
        } catch (JSONException ignored) {
        }
        post(PATH_EVENT, body, true);
    }

    // ---- transport ----

    private static void get(String path, boolean force) {
        send(path, new Request.Builder().get(), force);
    }

    private static void post(String path, JSONObject body, boolean force) {
        send(path, new Request.Builder().post(RequestBody.create(body.toString(), JSON)), force);
    }

    /** A request not forced is dropped while one for the same path is still running. */
    private static void send(final String path, Request.Builder builder, boolean force) {
        synchronized (inFlight) {
            if (!force && inFlight.contains(path)) {
                return;
            }
            inFlight.add(path);
        }
        final String url = baseUrl() + "/api/" + path;
        String token = AppPrefs.getActiveToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        String deviceId = PreferenceStore.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            builder.header("X-Device-Id", deviceId);
        }
        Request request;
        try {
            request = builder.url(url).build();
        } catch (IllegalArgumentException e) {
            Log.warn(TAG, path + ": bad url " + url);
            done(path);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(path);
                Log.warn(TAG, path + " failed: " + e);
                ResponseCallback handler = handlerOf(path);
                if (handler != null) {
                    handler.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(path);
                JSONObject data = null;
                try (Response r = response) {
                    String body = r.body() != null ? r.body().string() : "";
                    if (r.isSuccessful()) {
                        data = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    } else {
                        Log.warn(TAG, path + ": HTTP " + r.code());
                    }
                } catch (IOException | JSONException e) {
                    Log.warn(TAG, path + ": bad reply " + e);
                }
                deliver(path, url, data);
            }
        });
    }

    /** A request for this path is still running. */
    static boolean isPending(String path) {
        synchronized (inFlight) {
            return inFlight.contains(path);
        }
    }

    private static void done(String path) {
        synchronized (inFlight) {
            inFlight.remove(path);
        }
    }

    private static void deliver(String path, String url, JSONObject data) {
        if (data != null) {
            if (PATH_POLICY.equals(path)) {
                ProtectionState.getInstance().applyPolicy(data);
            } else if (PATH_TENANT.equals(path)) {
                AppPrefs.setCreditValid(data.optBoolean("credit_valid", AppPrefs.isCreditValid()));
            }
        }
        ResponseCallback handler = handlerOf(path);
        if (handler == null) {
            return;
        }
        if (data != null) {
            handler.onSuccess(path, url, data);
        } else {
            handler.onFailure();
        }
    }
}
