/*
 * Central store for ZTSA state. Tokens, cookies, server URLs, availability flags, the SWG app set,
 * bypass expiry, user and mode persist in the MMKV instance "ztsa_preference". Connection
 * statuses, error codes, the last update time and the domain and IP-range sets live only in static
 * fields and start fresh with each process. setIpRanges turns range strings into start/end pairs
 * through parseIpRange, ipToLong and addressBytesToLong, and isAddressInRanges converts an address
 * the same way before testing it. Status changes go through ObservableValue, and the transition
 * methods pass a callback that posts ZTNP_STOPPED or SWG_STOPPED.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mmkv.MMKV;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.TimeUtils;

import org.greenrobot.eventbus.EventBus;

import app.support.ObservableValue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.zenderen.AndroidUtils;

public class ZtsaPreferences {
    /**
     * All persisted accessors below share this one instance; each key string must stay unchanged
     * or readers will no longer find stored values.
     */
    public static final MMKV prefs = MMKV.mmkvWithID("ztsa_preference");

    public static final ObservableValue<Integer> ztnpErrorState =
            new ObservableValue<>("ZtnpError", 90000, 60000L);

    /**
     * General ZTSA error code, separate from ztnpErrorState and held in memory only.
     */
    public static final AtomicInteger errorCode = new AtomicInteger(0);

    public static final ObservableValue<ZtsaStatus> swgStatus =
            new ObservableValue<>("SwgStatus", ZtsaStatus.STOPPED);

    public static final ObservableValue<ZtsaStatus> ztnpStatus =
            new ObservableValue<>("ZtnpStatus", ZtsaStatus.STOPPED);

    /**
     * Plain HashSets shared by all callers without locking; their setters clear and refill them in
     * place.
     */
    public static final Set<String> domains = new HashSet<>();
    public static final Set<Pair<Long, Long>> ipRanges = new HashSet<>();

    /**
     * Held in memory only, so it reads 0 after each process start.
     */
    public static final AtomicLong lastUpdateTime = new AtomicLong(0);

    public static final String[] chromeBasedBrowsers = {
            "com.android.chrome", // Google Chrome
            "com.chrome.beta",
            "com.google.android.browser", // Google browser
            "com.android.browser", // Google browser
            "com.asus.browser", // Asus browser
            "com.htc.sense.browser", // HTC devices
            "com.sec.android.app.sbrowser", // Samsung Internet Browser
            "com.microsoft.emmx", // Microsoft Edge
            "com.brave.browser" // Brave
    };

    public static final String[] otherBrowsers = {
            "org.mozilla.firefox", // Firefox
            "com.opera.browser", // Opera
            "com.opera.mini.native",
            "com.opera.mini.native.beta",
            "com.duckduckgo.mobile.android", // DuckDuckGo
            "jp.co.yahoo.android.ybrowser", // Yahoo! Japan Browser
            "com.UCMobile.intl", // UC Browser
            "com.uc.browser.en" // UC Browser
    };

    // region domains
    public static Set<String> getDomains() {
        // Returns the live set rather than a copy, so changes made through it affect
        // isHostInDomains.
        return domains;
    }

    public static void setDomains(Collection<String> data) {
        // Cleared first, so a null or empty collection leaves no domains.
        domains.clear();
        if (data != null && !data.isEmpty()) {
            domains.addAll(data);
        }
    }

    /**
     * Checks an exact entry first, then "*.suffix" and "prefix.*" wildcards. With "*.example.com",
     * "a.example.com" matches through the suffix ".example.com", but "example.com" itself does
     * not. With "example.*", "example.org" matches through the prefix "example.".
     */
    public static boolean isHostInDomains(String host) {
        Set<String> domains = getDomains();
        if (domains == null || domains.isEmpty()) {
            return false;
        }

        // Exact match
        if (domains.contains(host)) return true;

        // Check wildcards (*.example.com)
        for (String d : domains) {
            if (d.startsWith("*.") && host.endsWith(d.substring(1))) {
                return true;
            }
            // Check trailing wildcards (example.*)
            if (d.endsWith(".*") && host.startsWith(d.substring(0, d.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region IP Ranges

    public static Set<Pair<Long, Long>> getIpRanges() {
        return ipRanges;
    }

    public static void setIpRanges(Collection<String> data) {
        // Cleared before parsing; entries that parseIpRange rejects are dropped silently.
        ipRanges.clear();

        if (data == null || data.isEmpty()) {
            return;
        }

        for (String range : data) {
            Pair<Long, Long> parsed = parseIpRange(range);
            if (parsed != null) {
                ipRanges.add(parsed);
            }
        }
    }

    public static boolean isAddressInRanges(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        long ip = ipToLong(address);
        if (ip <= 0) {
            return false;
        }
        for (Pair<Long, Long> range : ipRanges) {
            if (ip >= range.first && ip <= range.second) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a single IP range string into a Pair of start and end IP longs.
     * Supports formats: single IP, CIDR block, and IP range (e.g., "192.168.1.1", "192.168.0.0/16", "192.168.1.1-192.168.1.100").
     *
     * @param ipRangeStr The IP range string to parse.
     * @return A Pair where first = start IP (long), second = end IP (long), or null if invalid.
     */
    public static Pair<Long, Long> parseIpRange(String ipRangeStr) {
        // Check for IP range (startIP-endIP)
        int dashIndex = ipRangeStr.indexOf("-");
        // A dash index above 0 requires text before the dash. The pair is built only when both
        // ends convert to nonzero values, and start is not checked against end, so a reversed pair
        // matches no address.
        if (dashIndex > 0) {
            String startStr = ipRangeStr.substring(0, dashIndex);
            String endStr = ipRangeStr.substring(dashIndex + 1);
            long startLong = ipToLong(startStr);
            long endLong = ipToLong(endStr);
            if (startLong > 0 && endLong > 0) {
                return new Pair<>(startLong, endLong);
            }
        } else {
            // Check for CIDR (e.g., 192.168.0.0/16)
            int slashIndex = ipRangeStr.indexOf("/");
            if (slashIndex > 0) {
                String ipStr = ipRangeStr.substring(0, slashIndex).trim();
                String maskStr = ipRangeStr.substring(slashIndex + 1).trim();
                long ip = ipToLong(ipStr);
                long mask = AndroidUtils.safeParseLong(maskStr); // ip: 192.168.0.0, mask: 16
                if (ip > 0) {
                    // Shifting 32 ones left by the prefix, then right by it on the next line,
                    // leaves 2^(32-prefix)-1 host bits: 0xFFFF for /16 and 0xFF for /24. For /32
                    // the long shift by 32 gives 0, so the range is a single address.
                    long ipMask = (0xFFFFFFFFL << (int) mask) & 0xFFFFFFFFL; // 255.255.0.0
                    long startLong = ip; // 192.168.0.0
                    long endLong = startLong | (ipMask >> (int) mask); // 192.168.255.255
                    return new Pair<>(startLong, endLong);
                }
            } else {
                // Single IP
                long ipLong = ipToLong(ipRangeStr);
                if (ipLong > 0) {
                    return new Pair<>(ipLong, ipLong);
                }
            }
        }
        // Invalid format or parsing failure
        return null;
    }

    public static long ipToLong(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return 0;
        }

        try {
            // getByName accepts literal IPv4 and IPv6 text and also host names, which it resolves
            // through DNS; any failure is logged and gives 0.
            InetAddress inetAddress = InetAddress.getByName(ip.trim());
            return addressBytesToLong(inetAddress.getAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long addressBytesToLong(byte[] address) {
        // Only 4-byte IPv4 addresses convert; IPv6 gives 0, the same value used for failure.
        if (address == null || address.length != 4) {
            return 0;
        }

        return ((address[3] & 0xFFL) | ((address[2] << 8) & 0xFF00L)
                | ((address[1] << 16) & 0xFF0000L) | ((address[0] << 24) & 0xFF000000L));
    }

    public static String formatIpv4(long ipv4long) {
        int[] ipv4int = new int[4];
        ipv4int[0] = (int) ((ipv4long >> 24) & 0xFF);
        ipv4int[1] = (int) ((ipv4long >> 16) & 0xFF);
        ipv4int[2] = (int) ((ipv4long >> 8) & 0xFF);
        ipv4int[3] = (int) (ipv4long & 0xFF);
        return ipv4int[0] + "." + ipv4int[1] + "." + ipv4int[2] + "." + ipv4int[3];
    }

    // endregion

    // region ZTNP
    public static int getZtnpErrorCode() {
        return ztnpErrorState.getValue();
    }

    public static void setZtnpError(int code) {
        ztnpErrorState.setValue(code);
    }

    public static void setZtnpErrorWithTimeout(int code, long duration) {
        ztnpErrorState.setWithAutoReset(code, duration, 90000, 90000);
    }

    public static ZtsaStatus getZtnpStatus() {
        return ztnpStatus.getValue();
    }

    public static void setZtnpStatus(ZtsaStatus status) {
        ztnpStatus.setValue(status);
    }

    public static void transitionZtnpStatus(
            ZtsaStatus steadyStatus, long duration, ZtsaStatus startStatus, ZtsaStatus endStatus) {
        // The callback posts ZTNP_STOPPED on the EventBus; when it runs is decided by
        // ObservableValue.
        ztnpStatus.setWithAutoResetCallback(steadyStatus, duration, startStatus, endStatus, () -> postZtnpStopped());
    }

    public static void postZtnpStopped() {
        EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_STOPPED));
    }

    public static boolean isZtnpConnected() {
        return ztnpStatus.getValue() == ZtsaStatus.CONNECTED;
    }

    public static boolean isZtnpConnecting() {
        return ztnpStatus.getValue() == ZtsaStatus.CONNECTING;
    }

    public static boolean isZtnpStopping() {
        return ztnpStatus.getValue() == ZtsaStatus.STOPPING;
    }

    /**
     * Transitioning means CONNECTING or STOPPING; CONNECTED and STOPPED do not count.
     */
    public static boolean isZtnpTransitioning() {
        return isZtnpConnecting() || isZtnpStopping();
    }

    public static String getZtnpTunIp() {
        // Falls back to a fixed default address until setZtnpTunIp stores one.
        return prefs.getString("ZTNP_TUN_IP", "10.1.10.1");
    }

    public static void setZtnpTunIp(String ip) {
        prefs.putString("ZTNP_TUN_IP", ip);
    }

    public static String getZtnpToken() {
        // Token and cookie getters return null when nothing is stored, so callers such as
        // ZtsaHelper.hasZtnpToken use TextUtils.isEmpty, which treats null and "" alike.
        return prefs.getString("ZTNP_TOKEN", null);
    }

    public static void setZtnpToken(String token) {
        prefs.putString("ZTNP_TOKEN", token);
    }

    public static String getZtnpCookie() {
        return prefs.getString("ZTNP_COOKIE", null);
    }

    public static void setZtnpCookie(String cookie) {
        prefs.putString("ZTNP_COOKIE", cookie);
    }

    public static String getZtnpResources() {
        return prefs.getString("ZTNP_RESOURCES", "");
    }

    public static void setZtnpResources(String resources) {
        prefs.putString("ZTNP_RESOURCES", resources);
    }

    public static String getZtnpFqdnServer() {
        // Defaults to the same empty string ZtsaConfigListener uses for a missing URL, so an
        // absent URL on both sides counts as unchanged.
        return prefs.getString("ZTNP_FQDN_SERVER", "");
    }

    public static void setZtnpFqdnServer(String url) {
        prefs.putString("ZTNP_FQDN_SERVER", url);
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        ZtsaPreferences.lastUpdateTime.set(lastUpdateTime);
    }
    // endregion

    // region SWG

    public static boolean isSwgConnected() {
        return swgStatus.getValue() == ZtsaStatus.CONNECTED;
    }

    public static boolean isSwgConnecting() {
        return swgStatus.getValue() == ZtsaStatus.CONNECTING;
    }

    /**
     * Same test as isZtnpTransitioning, written out over swgStatus.
     */
    public static boolean isSwgTransitioning() {
        return swgStatus.getValue() == ZtsaStatus.CONNECTING
                || swgStatus.getValue() == ZtsaStatus.STOPPING;
    }

    public static ZtsaStatus getSwgStatus() {
        return swgStatus.getValue();
    }

    public static void setSwgStatus(ZtsaStatus status) {
        swgStatus.setValue(status);
    }

    public static void transitionSwgStatus(
            ZtsaStatus steadyStatus, ZtsaStatus startStatus, ZtsaStatus endStatus) {
        // Same call as transitionZtnpStatus, except that the duration argument is fixed at 10000
        // and the callback posts SWG_STOPPED.
        swgStatus.setWithAutoResetCallback(steadyStatus, 10000, startStatus, endStatus, () -> postSwgStopped());
    }

    public static void postSwgStopped() {
        EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_STOPPED));
    }

    public static String getSwgCookie() {
        return prefs.getString("SWG_COOKIE", null);
    }

    public static void setSwgCookie(String cookie) {
        prefs.putString("SWG_COOKIE", cookie);
    }

    public static boolean isSwgAvailable() {
        return prefs.getBoolean("SWG_AVAILABLE", false);
    }

    public static void setSwgAvailable(boolean value) {
        prefs.putBoolean("SWG_AVAILABLE", value);
    }

    public static String getSwgFqdnServer() {
        return prefs.getString("SWG_FQDN_SERVER", "");
    }

    public static void setSwgFqdnServer(String url) {
        prefs.putString("SWG_FQDN_SERVER", url);
    }

    public static String getSwgToken() {
        return prefs.getString("SWG_TOKEN", null);
    }

    public static void setSwgToken(String token) {
        prefs.putString("SWG_TOKEN", token);
    }

    public static Set<String> getSwgApps() {
        // Builds a fresh default set from chromeBasedBrowsers on each call; otherBrowsers is not
        // included.
        Set<String> defaultApps = new HashSet<>(Arrays.asList(chromeBasedBrowsers));
        return getSwgAppsOrDefault(defaultApps);
    }

    public static Set<String> getSwgAppsOrDefault(Set<String> defaultApps) {
        // MMKV returns the stored set when the key exists and defaultApps otherwise; saveSwgApps
        // replaces the whole set.
        return prefs.getStringSet("SWG_APPS", defaultApps);
    }

    public static void saveSwgApps(Set<String> apps) {
        prefs.putStringSet("SWG_APPS", apps);
    }

    public static void setSwgBypassExpTime(long expTime) {
        prefs.putLong("SWG_BYPASS_EXP_TIME", expTime);
    }

    public static long getSwgBypassExpTime() {
        return prefs.getLong("SWG_BYPASS_EXP_TIME", 0);
    }

    public static boolean isSwgBypassValid() {
        long bypassTime = prefs.getLong("SWG_BYPASS_EXP_TIME", 0);
        // The stored expiry is multiplied by 1000 before being compared with TimeUtils.now(), so
        // it is kept in units 1000 times those of now(); a stored 5 compares as 5000. With the
        // default 0, the bypass is valid only while now() returns 0 or less.
        return bypassTime * 1000 >= TimeUtils.now();
    }
    // endregion


    // region ZTSA
    public static boolean isZtnaAvailable() {
        return prefs.getBoolean("ZTNA_AVAILABLE", false);
    }

    public static void setZtnaAvailable(boolean value) {
        prefs.putBoolean("ZTNA_AVAILABLE", value);
    }

    public static void setErrorCode(int error) {
        errorCode.set(error);
    }

    public static int getErrorCode() {
        return errorCode.get();
    }

    public static String getZtsaUser() {
        // Until a user is saved here, the name falls back to PreferenceStore.getEmail();
        // clearUser restores that fallback.
        return prefs.getString("ZTSA_USER", PreferenceStore.getEmail());
    }

    public static void setZtsaUser(String user) {
        prefs.putString("ZTSA_USER", user);
    }

    public static void clearUser() {
        prefs.remove("ZTSA_USER");
    }

    public static SaaSConst.ZTSA_MODE getZtsaMode() {
        SaaSConst.ZTSA_MODE defaultValue = SaaSConst.ZTSA_MODE.Auto;
        // Stored as the enum ordinal, so reordering ZTSA_MODE values changes what saved numbers
        // mean. Any ordinal outside the current values falls back to Auto, which is also the
        // default.
        int ordinal = prefs.getInt("ZTSA_MODE", defaultValue.ordinal());
        // Validate and return the ZTSA_MODE
        if (ordinal >= 0 && ordinal < SaaSConst.ZTSA_MODE.values().length) {
            return SaaSConst.ZTSA_MODE.values()[ordinal];
        }
        return defaultValue;
    }

    public static void setZtsaMode(SaaSConst.ZTSA_MODE mode) {
        prefs.putInt("ZTSA_MODE", mode.ordinal());
    }
    // endregion
}
