package com.pelsavio.tmws.android.agent;

import android.net.Uri;
import android.text.TextUtils;

import app.context.PrefsStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings of the ZTNP tunnel and the SWG proxy: hosts, ids and tokens handed in by
 * the app, and what the servers returned (tokens, PAC URL, certificates). Values the servers
 * return are also kept in PrefsStore, which the getters fall back to.
 */
public final class ConfigUtils {
    public static final String TAG = "ZTSA_ConfigUtils";

    public static String ztnaHost = "";
    public static String swgUri = "";
    public static String companyId = "";
    public static String deviceId = "";
    public static String userId = "";
    public static String agentToken = "";
    public static String pacUrl = "";
    /** ETag of the last PAC file download. */
    public static String cachedSession = "";
    public static String localPacFileUri = "";
    public static int localProxyPort = 18080;
    public static String userPortalUrl = "";
    /** PAC refresh period. */
    public static long timeoutMs = 30 * 60 * 1000L;
    public static long heartbeatIntervalMs = 5 * 60 * 1000L;
    /** Bit 0: the agent certificate request failed. */
    public static volatile int retryFlags = 0;
    public static String tunIp = "";
    /** region → agent certificate (base64 PKCS12). */
    public static final Map<String, String> agentCerts = new ConcurrentHashMap<>();
    /** region → connector CA (PEM). */
    public static final Map<String, String> connecterCAs = new ConcurrentHashMap<>();
    /** "host:port" of each PAC proxy → whether its health check passed. */
    private static final Map<String, Boolean> pacFileProxies = new ConcurrentHashMap<>();

    private static String cookie = "";
    private static volatile String httpAuthSecret = "";

    private ConfigUtils() {
    }

    public static void setZtnaHost(String host) {
        ztnaHost = host;
    }

    public static void setSwgUri(String uri) {
        swgUri = uri;
    }

    public static void setCookie(String value) {
        cookie = value == null ? "" : value;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void setTmHttpAuthSecret(String secret) {
        httpAuthSecret = secret == null ? "" : secret;
    }

    public static String getTmHttpAuthSecret() {
        return httpAuthSecret;
    }

    /** The stored ZTNP token, or "" when there is none. */
    public static String getTmZtnpToken() {
        if (!TextUtils.isEmpty(agentToken)) {
            return agentToken;
        }
        return PrefsStore.getInstance().prefs.getString("TM-ZTNP-TOKEN", "");
    }

    public static String getTmZtsaDeviceid() {
        return deviceId;
    }

    public static String getTmZtsaCompanyid() {
        return companyId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setTmZtnpTunIp(String ip) {
        tunIp = ip;
    }

    public static String getPacUrl() {
        if (TextUtils.isEmpty(pacUrl)) {
            pacUrl = PrefsStore.getInstance().prefs.getString("X-TM-PAC-URL", "");
        }
        return pacUrl;
    }

    /** scheme://host[:port] of the PAC URL. */
    public static String getPacOrigin() {
        Uri uri = Uri.parse(getPacUrl());
        String origin = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            origin += ":" + uri.getPort();
        }
        return origin;
    }

    public static void setLocalPacFileUri(String uri) {
        localPacFileUri = uri;
    }

    public static String getLocalProxyIP() {
        return "127.0.0.1";
    }

    public static int getLocalProxyPort() {
        return localProxyPort;
    }

    public static Map<String, Boolean> getPacFileProxies() {
        return pacFileProxies;
    }

    public static void setPacFileProxyState(String hostPort, Boolean healthy) {
        pacFileProxies.put(hostPort, healthy);
    }

    /** Base URL of the health check sent through each PAC proxy: the SWG host. */
    public static String getProxyHealthCheckUrl() {
        return swgUri;
    }

    /** The agent certificate (base64 PKCS12) of the region, or "" when none was enrolled. */
    public static String getAgentCert(String region) {
        String cert = agentCerts.get(region);
        if (cert == null) {
            cert = PrefsStore.getInstance().prefs.getString("TM-ZTNP-AGENT-CERT" + region, "");
        }
        return cert;
    }
}
