/*
 * Wraps one shared OkHttpClient for GET, POST and PATCH calls and bundles helpers for network
 * state, Wi-Fi identity, JWT times and NTP time. Each request method builds a Request.Builder
 * through buildRequest with a fresh X-Trace-Id, returns null if that fails, and hands it to
 * execute. execute checks isNetworkAvailable, runs the call through Firebase Performance and
 * records the outcome in lastStatusCode. The JWT helpers rest on parseJwtTimes and getJwtClaim,
 * which treat an empty or "null" token as having no claims, and they compare against
 * TimeUtils.now(). Callers own any returned Response and must close it, for example with
 * closeResponse.
 */
package com.pelsavio.unified.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pelsavio.android.base.util.Log;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.zenderen.AndroidUtils;
import app.zenderen.GlobalState;

public class StringHelper {
    // 30 second timeouts
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Result of the latest execute call on any thread: the HTTP code; 0 when no network was
     * reported or no response came back; 900, 901 or 902 for other exceptions, connect failures
     * and timeouts.
     */
    public static volatile int lastStatusCode = 0;

    /**
     * Same as post with the content type fixed to application/json; the json string is sent as
     * given.
     */
    public static Response postJson(String url, String headerKey, String headerValue, String json) {
        return post(url, headerKey, headerValue, "application/json", json);
    }

    /**
     * Replaces the text between the first colon after the first match of key and the next comma or
     * closing brace, or the end of the string. For {"a":1,"b":2}, key a and newValue 9: key at 2,
     * colon at 4, comma at 6, brace at 12, so the old value "1" becomes 9, giving {"a":9,"b":2}.
     * The key matches as plain text, so it can hit inside another key or a value. newValue is
     * inserted verbatim, so string values need their own quotes. A missing key or colon returns
     * json unchanged.
     */
    public static String replaceJsonValue(String json, String key, String newValue) {
        if (json != null) {
            int i = json.indexOf(key);
            if (i >= 0) {
                i = json.indexOf(":", i + key.length());
                if (i >= 0) {
                    int last = json.length();
                    int i2 = json.indexOf(",", i + 1);
                    int i3 = json.indexOf("}", i + 1);
                    if (i2 >= 0 && i3 >= 0) {
                        last = Math.min(i2, i3);
                    } else if (i2 >= 0) {
                        last = i2;
                    } else if (i3 >= 0) {
                        last = i3;
                    }
                    String oldValue = json.substring(i + 1, last);
                    json = json.substring(0, i + 1) + newValue + json.substring(i + 1 + oldValue.length());
                }
            }
        }
        return json;
    }

    /**
     * Closes the body and then the response, catching exceptions at each step so cleanup cannot
     * throw; null is ignored.
     */
    public static void closeResponse(Response response) {
        try {
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        body.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                response.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * header() replaces any earlier value of the same name. An invalid URL or a null traceId makes
     * a builder call throw; null is then returned, and every request method here turns that into a
     * null Response.
     */
    public static Request.Builder buildRequest(UUID traceId, String url, String headerKey, String headerValue, String contentType) {
        Request.Builder builder = new Request.Builder();
        try {
            builder = builder.url(url).header("X-Trace-Id", traceId.toString());
            if (contentType != null) {
                builder = builder.header("Content-Type", contentType);
            }
            if (!TextUtils.isEmpty(headerKey)) {
                builder = builder.header(headerKey, headerValue);
            }
        } catch (Exception ex) {
            Log.warn("NetApi", "Invalid server: " + url);
            ex.printStackTrace();
            builder = null;
        }
        return builder;
    }

    /**
     * Returns null when no network is reported or an exception occurs; only the status code in
     * lastStatusCode tells these cases apart.
     */
    public static Response execute(Request.Builder builder) {
        final String filterTag = "NetApi";
        Response response = null;
        Request request = null;
        try {
            request = builder.build();

            lastStatusCode = 0; // Reset the status code to avoid keeping previous error code.
            // When no network is reported the call is skipped, so null is returned with
            // lastStatusCode still 0.
            if (isNetworkAvailable()) {
                okhttp3.Call call = httpClient.newCall(request);
                String traceId = request.header("X-Trace-Id");
                // Goes through Firebase Performance so the call is measured; the Response, body
                // included, stays open for the caller.
                response = FirebasePerfOkHttpClient.execute(call);
                if (response != null) {
                    Log.info(filterTag, traceId + ", response: " + response);
                    lastStatusCode = response.code();
                }
            }
        } catch (SocketTimeoutException e) {
            // Codes 900 to 902 lie outside the HTTP status range. The two specific catches must
            // stay ahead of the general one, which would otherwise take both.
            lastStatusCode = 902; // SocketTimeout
            Log.warn(filterTag, "timeout: " + request.url());
        } catch (ConnectException e) {
            lastStatusCode = 901; // Fail to connect
            Log.warn(filterTag, "Failed to connect: " + request.url());
        } catch (Exception ex) {
            lastStatusCode = 900;
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Logs the full body before sending. contentType is used both as the Content-Type header in
     * buildRequest and as the body's MediaType.
     */
    public static Response post(String url, String headerKey, String headerValue, String contentType, String data) {
        final String filterTag = "NetApi";
        UUID traceId = UUID.randomUUID();
        Log.info(filterTag, traceId + ", post url: " + url + ", contentType: " + contentType + ", data: \n" + data);
        Request.Builder builder = buildRequest(traceId, url, headerKey, headerValue, contentType);
        if (builder == null) {
            return null;
        }
        builder = builder.post(RequestBody.create(MediaType.parse(contentType), data));
        return execute(builder);
    }

    /**
     * Same flow as post, using PATCH.
     */
    public static Response patch(String url, String headerKey, String headerValue, String contentType, String data) {
        final String filterTag = "NetApi";
        UUID traceId = UUID.randomUUID();
        Log.info(filterTag, traceId + ", patch url: " + url + ", contentType: " + contentType + ", data: \n" + data);
        Request.Builder builder = buildRequest(traceId, url, headerKey, headerValue, contentType);
        if (builder == null) {
            return null;
        }
        builder = builder.patch(RequestBody.create(MediaType.parse(contentType), data));
        return execute(builder);
    }

    public static Response patchJson(String url, String headerKey, String headerValue, String json) {
        return patch(url, headerKey, headerValue, "application/json", json);
    }

    /**
     * Same flow as post without a body; contentType is null, so no Content-Type header is set.
     */
    public static Response get2(String url, String headerKey, String headerValue) {
        final String filterTag = "NetApi";
        UUID traceId = UUID.randomUUID();
        Log.info(filterTag, traceId + ", get url: " + url);
        Request.Builder builder = buildRequest(traceId, url, headerKey, headerValue, null);
        if (builder == null) {
            return null;
        }
        builder = builder.get();
        return execute(builder);
    }

    /**
     * Null when the token is empty, "null", unparsable or has no cid claim.
     */
    public static String getJwtCid(String jwtToken) {
        String cid = null;
        Claim claim = getJwtClaim(jwtToken, "cid");
        if (claim != null) {
            cid = claim.asString();
        }
        return cid;
    }

    /**
     * Null when Wi-Fi is off; a null manager, connection info or BSSID throws, is caught and
     * logged, and also gives null.
     */
    public static String getWifiBssid(Context context) {
        final String filterTag = "NetApi";
        String bssid = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                WifiInfo current = wifi.getConnectionInfo();
                bssid = current.getBSSID();
                if (bssid.equals("02:00:00:00:00:00")) { // workaround. fail to get bssid
                    bssid = null;
                }
            }
        } catch (Exception ex) {
            Log.error(filterTag, "exception in getConnectedWifiBSSID:" + ex);
        }
        return bssid;
    }

    public static String getWifiName(Context context) {
        return getWifiSsid(context, true);
    }

    /**
     * Android reports UTF-8 SSIDs wrapped in double quotes. stripQuotes removes every quote
     * character, including any inside the name.
     */
    public static String getWifiSsid(Context context, boolean stripQuotes) {
        final String filterTag = "NetApi";
        String ssid = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                WifiInfo current = wifi.getConnectionInfo();
                if (stripQuotes) {
                    ssid = current.getSSID().replaceAll("\"", "");
                } else {
                    ssid = current.getSSID();
                }
            }
        } catch (Exception ex) {
            Log.error(filterTag, "exception in getConnectedWifiName:" + ex);
        }
        return ssid;
    }

    /**
     * Reads the shared value, so with concurrent requests it may belong to another thread's call.
     */
    public static int getLastStatusCode() {
        return lastStatusCode;
    }

    /**
     * Uses a fresh NtpClient with a 5000 ms timeout and returns 0 on any failure;
     * TimeUtils.syncFromServers accepts only a positive value.
     */
    public static long getNtpTime(String ntpServer) {
        NtpClient ntpClient = new NtpClient();
        long ntpTime = 0;
        if (ntpClient.query(ntpServer, 5000)) {
            ntpTime = ntpClient.getNtpTime();
        }
        return ntpTime;
    }

    /**
     * 0 for a null response, the same value execute leaves when nothing was sent.
     */
    public static int getStatusCode(Response response) {
        int statusCode = 0;
        if (response != null) {
            statusCode = response.code();
        }
        return statusCode;
    }

    /**
     * Returns {issued-at, expires-at} in epoch milliseconds, each 0 when absent; an empty or
     * "null" token, or one the JWT library rejects, gives {0, 0}. The custom it and et claims,
     * read as seconds, override the standard iat and exp: et = 3600 gives times[1] = 3600000.
     */
    public static long[] parseJwtTimes(String jwtToken) {
        long[] times = new long[2];
        try {
            if (TextUtils.isEmpty(jwtToken) || jwtToken.equals("null")) {
                return times;
            }

            JWT jwt = new JWT(jwtToken);
            Date date = jwt.getIssuedAt();
            if (date != null) {
                times[0] = date.getTime();
            }
            date = jwt.getExpiresAt();
            if (date != null) {
                times[1] = date.getTime();
            }

            // override time
            Map<String, Claim> map = jwt.getClaims();
            Claim itClaim = map.get("it");
            if (itClaim != null) {
                times[0] = itClaim.asInt() * 1000L;
            }
            Claim etClaim = map.get("et");
            if (etClaim != null) {
                times[1] = etClaim.asInt() * 1000L;
            }
        } catch (Exception ex) {
            Log.warn("NetApi", "Invalid token: " + ex.getMessage());
        }
        return times;
    }

    public static Claim getJwtClaim(String jwtToken, String claim) {
        Claim jwtClaim = null;
        try {
            if (TextUtils.isEmpty(jwtToken) || jwtToken.equals("null")) {
                return jwtClaim;
            }
            JWT jwt = new JWT(jwtToken);
            Map<String, Claim> map = jwt.getClaims();
            jwtClaim = map.get(claim);
        } catch (Exception ex) {
            Log.warn("NetApi", "Invalid token: " + ex.getMessage());
        }
        return jwtClaim;
    }

    /**
     * Expiry minus now, negative once expired. A token without an expiry has times[1] = 0, so the
     * result is -now and isTokenValid reports false.
     */
    public static long getTokenRemainingMillis(String jwtToken) {
        long now = TimeUtils.now();
        long[] times = StringHelper.parseJwtTimes(jwtToken);
        long remainingMillis = now - times[1];
        return -remainingMillis;
    }

    /**
     * Example: issued at 0 and expiring at 3600000 gives a grace period of 2400000, so the token
     * is near expiry from now = 1200000 on, after a third of its lifetime. With no times both
     * values are 0, and the result is true.
     */
    public static boolean isTokenNearExpiry(String jwtToken) {
        long now = TimeUtils.now();
        long[] times = StringHelper.parseJwtTimes(jwtToken);
        // near expiry once less than 2/3 of the TTL remains
        long newTokenGracePeriod = (times[1] - times[0]) * 2 / 3;
        long remainingTime = times[1] - now;
        boolean nearExpiry = remainingTime < newTokenGracePeriod;
        return nearExpiry;
    }

    public static boolean isTokenValid(String jwtToken) {
        return !TextUtils.isEmpty(jwtToken) && getTokenRemainingMillis(jwtToken) > 0L;
    }

    /**
     * Returns an empty list unless the active network is Wi-Fi. The first entry comes from
     * WifiInfo, formatted by AndroidUtils.formatAddress. Then each interface address whose text
     * has a %wlan scope suffix after at least one character is added without it, so fe80::1%wlan0
     * becomes fe80::1. Each part catches its own failures, so the list can hold either part alone.
     */
    public static List<String> getLocalIpAddresses(Context context) {
        final String filterTag = "NetApi";
        List<String> ips = new ArrayList<>();
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            // wlan
            try {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                int ip = wifiInfo.getIpAddress();
                String ipAddr = AndroidUtils.formatAddress(ip);
                Log.info(filterTag, "getLocalIp, primary1: " + ipAddr);
                if (!TextUtils.isEmpty(ipAddr)) {
                    ips.add(ipAddr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Enumeration<NetworkInterface> enuIf = NetworkInterface.getNetworkInterfaces();
                while (enuIf.hasMoreElements()) {
                    NetworkInterface niFace = enuIf.nextElement();
                    Enumeration<InetAddress> enuAddr = niFace.getInetAddresses();
                    while (enuAddr.hasMoreElements()) {
                        InetAddress ipAddress = enuAddr.nextElement();
                        String hostAddress = ipAddress.getHostAddress();
                        Log.debug(filterTag, "getLocalIp, getHostAddress: " + hostAddress);
                        if (!TextUtils.isEmpty(hostAddress)) {
                            int index = hostAddress.indexOf("%wlan");
                            if (index > 0) {
                                String ipAddr = hostAddress.substring(0, index);
                                Log.info(filterTag, "getLocalIp, primary2: " + ipAddr);
                                if (!TextUtils.isEmpty(ipAddr)) {
                                    ips.add(ipAddr);
                                }
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return ips;
    }

    /**
     * Rejects null, any colon and a missing @ before matching Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        } else if (email.contains(":")) {
            return false;
        } else if (!email.contains("@")) {
            return false;
        }
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        return emailPattern.matcher(email).matches();
    }

    /**
     * The active network counts as online only with a Wi-Fi, cellular or Ethernet transport. A
     * missing ConnectivityManager or missing capabilities give false. An exception from the lookup
     * is treated as online, so execute still attempts the call.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                GlobalState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online = false;
        if (cm != null) {
            try {
                NetworkCapabilities networkInfo = cm
                        .getNetworkCapabilities(cm.getActiveNetwork());
                if (networkInfo != null) {
                    online = networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    if (!online) {
                        online = networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    }
                    if (!online) {
                        online = networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                }
            } catch(Exception e) {
                online = true;
            }
        }
        return online;
    }

    /**
     * Null counts as failure; otherwise OkHttp's 200 to 299 check applies.
     */
    public static boolean isSuccessful(Response response) {
        boolean success = false;
        if (response != null) {
            success = response.isSuccessful();
        }
        return success;
    }

    /**
     * Walks every network and stops at the first one with a VPN transport, returning whether it is
     * connected or connecting. An exception for one network is logged and the loop moves on.
     */
    public static boolean isVpnConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalState.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null && networks.length > 0) {
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null) {
                        try {
                            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                isConnected = networkInfo.isConnectedOrConnecting();
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * If the capability lookup throws, a non-empty SSID from getWifiName is taken to mean the
     * device is on Wi-Fi.
     */
    public static boolean isOnWifi() {
        boolean isOnWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalState.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isOnWifi = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String name = getWifiName(GlobalState.getContext());
                isOnWifi = !TextUtils.isEmpty(name);

            }
        }
        return isOnWifi;
    }

    /**
     * string() reads the whole body, which cannot be read again afterwards, so use this only when
     * the content is no longer needed.
     */
    public static void logResponse(String msg, Response res) {
        if (res != null && res.body() != null) {
            try {
                String result = res.body().string();
                Log.info("NetApi", msg + ", response status: " + res.code() + ", " + result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
