/*
 * Static helpers that inspect the device's Wi-Fi link and its reachability through Android system
 * services. Security and weakness checks match the connected BSSID against the latest scan results
 * and read that entry's capability string. When location permission is missing, or no scan entry
 * matches, the security check falls back to the saved network configurations and their
 * key-management bits. Other helpers turn DHCP integers into dotted addresses, find a local IPv4
 * address, and probe URLs over HTTP to test reachability or a captive portal. No state is kept
 * between calls; every call queries the services again.
 */
package app.wifi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.android.base.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

import app.zenderen.ConnectionChecker;

public class NetworkUtils {

    /**
     * Returns true at the first key-management bit set past index 0, which in KeyMgmt is NONE. A
     * configuration with only NONE set, or no bits at all, gives false; the scheme found is
     * logged.
     */
    public static boolean hasKeyManagement(WifiConfiguration wifiConfiguration) {
        for (int i = 1; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
            if (wifiConfiguration.allowedKeyManagement.get(i)) {
                Log.info("NetworkUtils", "Wifi: " + wifiConfiguration.SSID + ", KeyMgmt: " + WifiConfiguration.KeyMgmt.strings[i]);
                return true;
            }
        }
        Log.info("NetworkUtils", "Wifi: " + wifiConfiguration.SSID + ", KeyMgmt: " + "NONE");
        return false;
    }

    /**
     * Formats an int-packed IPv4 address such as the DhcpInfo fields. On a little-endian device
     * the first octet sits in the low byte, so 0x0101A8C0 gives 192.168.1.1. The big-endian branch
     * reads the bytes from the high end instead. Masking with 0xff cancels the sign extension of
     * >>, so a high byte of 0xC0 still prints 192.
     */
    public static final String ipToString(int address) {
        String hh;

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            hh = String.valueOf(address & 0xff);
            hh += ".";
            hh += String.valueOf((address >> 8) & 0xff);
            hh += ".";
            hh += String.valueOf((address >> 16) & 0xff);
            hh += ".";
            hh += String.valueOf((address >> 24) & 0xff);
        } else {
            hh = String.valueOf((address >> 24) & 0xff);
            hh += ".";
            hh += String.valueOf((address >> 16) & 0xff);
            hh += ".";
            hh += String.valueOf((address >> 8) & 0xff);
            hh += ".";
            hh += String.valueOf(address & 0xff);
        }
        return hh;
    }

    /**
     * Returns the connected SSID with its double quotes removed, or null when Wi-Fi is off or the
     * lookup throws.
     */
    public static String getConnectedWifiName(Context context) {
        return getWifiName(context, true);
    }

    public static String getWifiName(Context context, boolean removeQuotation) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A disabled radio returns null before connection info is read.
            if (!mWiFiManager.isWifiEnabled()) {
                return null;
            }
            WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
            // The platform reports a UTF-8 SSID wrapped in double quotes; replaceAll drops every
            // quote, including any inside the name itself.
            if (removeQuotation) {
                return wifiInfo.getSSID().replaceAll("\"", "");
            }
            return wifiInfo.getSSID();
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in getConnectedWifiName:" + e);
            return null;
        }
    }

    /**
     * Returns the capability string, for example "[WPA2-PSK-CCMP][ESS]", of the scan result whose
     * BSSID equals the connected one. It is empty when there is no connection info, no matching
     * entry, or any exception.
     */
    public static String getCurrentWifiCapabilities(Context context) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }
            List<ScanResult> scanResults = mWiFiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                    Log.info("NetworkUtils", "Current connect wifi, SSID:" + scanResult.SSID + "  capability:" + scanResult.capabilities);
                    return scanResult.capabilities;
                }
            }
            Log.warn("NetworkUtils", "not same bssid for connect wifi " + wifiInfo.getSSID());
            return "";
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in isConnectedWifiSafe:" + e);
            return "";
        }
    }

    // falls back to the configured networks when the connected BSSID is not among the scan results
    public static boolean isCurrentWifiSafe(Context context) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
            // Without connection info the network counts as safe, and the configuration fallback
            // is not tried.
            if (wifiInfo == null) {
                return true;
            }
            List<ScanResult> scanResults = mWiFiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                    Log.info("NetworkUtils", "Current connect wifi, SSID:" + scanResult.SSID + "  capability:" + scanResult.capabilities);
                    // A scan entry with no capability flags at all counts as unsafe.
                    if(TextUtils.isEmpty(scanResult.capabilities)) {
                        return false;
                    } else if(scanResult.capabilities.contains("WEP")) {
                        return false;
                    } else {
                        // For example, "[WPA2-PSK-CCMP][ESS]" returns true, while
                        // "[WPA-PSK-TKIP][ESS]" matches none of the four tokens and returns false.
                        return scanResult.capabilities.contains("WPA2")
                                || scanResult.capabilities.contains("WPA3")
                                || scanResult.capabilities.contains("EAP") // wpa-enterprise
                                || scanResult.capabilities.contains("RSN");
                    }
                }
            }
            Log.warn("NetworkUtils", "not same bssid for connect wifi " + wifiInfo.getSSID());
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in isConnectedWifiSafe:" + e);
        }
        // Reached when no scan entry matched or the scan path threw.
        return isConfiguredWifiSafe(context);
    }

    /**
     * Judges safety from the saved configurations. The first entry with status CURRENT decides,
     * and an ENABLED entry decides only when its SSID equals the connected one. Both SSIDs are
     * compared in quoted form, because the connected name is fetched with its quotes kept. A null
     * list, no deciding entry, or an exception all yield true.
     */
    public static boolean isConfiguredWifiSafe(Context context) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> wifiConfigurationList = mWiFiManager.getConfiguredNetworks();
            String connectedSSID = getWifiName(context, false);
            if (wifiConfigurationList != null) {
                for (WifiConfiguration wifiConfiguration: wifiConfigurationList) {
                    // WifiConfiguration.Status.CURRENT:
                    if (wifiConfiguration.status == 0) {
                        return hasKeyManagement(wifiConfiguration);
                        // WifiConfiguration.Status.ENABLED:
                    } else if (wifiConfiguration.status == 2) {
                        // Skips entries whose SSID is null or different, so only the connected
                        // network's own configuration can decide.
                        if (connectedSSID == null || wifiConfiguration.SSID == null || !connectedSSID.equals(wifiConfiguration.SSID)) {
                            continue;
                        }
                        return hasKeyManagement(wifiConfiguration);
                    }
                }
            }
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in isConnectedWifiSafe:" + e);
        }
        return true;
    }

    /**
     * Weak here means WEP or plain WPA. The strong tokens are tested first because "WPA2" also
     * contains "WPA": "[WPA2-PSK-CCMP]" returns false while "[WPA-PSK-TKIP]" returns true. Empty
     * capabilities, no connection info, no matching BSSID or an exception all give false, with no
     * fallback.
     */
    public static boolean isCurrentWifiWeak(Context context) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return false;
            }
            List<ScanResult> scanResults = mWiFiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                    Log.info("NetworkUtils", "Current connect wifi, SSID:" + scanResult.SSID + "  capability:" + scanResult.capabilities);
                    if (TextUtils.isEmpty(scanResult.capabilities)) {
                        return false;
                    }
                    if (scanResult.capabilities.contains("WPA2")
                            || scanResult.capabilities.contains("WPA3")
                            || scanResult.capabilities.contains("EAP")) {
                        return false;
                    }
                    return scanResult.capabilities.contains("WEP")
                            || scanResult.capabilities.contains("WPA");
                }
            }
            Log.warn("NetworkUtils", "not same bssid for connect wifi " + wifiInfo.getSSID());
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in isConnectedWifiSafe:" + e);
        }
        return false;
    }

    /**
     * Delegates to a new ConnectionChecker on each call.
     */
    public static boolean hasWifiInternet(Context context) {
        return (new ConnectionChecker(context)).hasWifiInternet();
    }

    /**
     * A disconnected Wi-Fi counts as secure. Scan results are read only when fine or coarse
     * location is granted, since Android withholds scan data and the BSSID without one of them.
     * Without permission the saved-configuration check is used instead.
     */
    public static boolean isWifiSecure(Context context) {
        if (!isWifiConnected(context) ) {
            Log.debug("NetworkUtils", "Wifi is not connected");
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return isCurrentWifiSafe(context);
        }
        Log.debug("NetworkUtils", "no location permission");
        return isConfiguredWifiSafe(context);
    }

    /**
     * Uses the given context's service directly rather than the application context, and returns
     * null when the service is unavailable.
     */
    public static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getDhcpInfo();
        }
        return null;
    }

    /**
     * Returns the dotted gateway address from DHCP and logs both DNS servers with it; returns null
     * without DHCP info.
     */
    public static String getGatewayIp(Context context) {
        DhcpInfo dhcpInfo = getDhcpInfo(context);
        if (dhcpInfo != null) {
            String gateIP = NetworkUtils.ipToString(dhcpInfo.gateway);
            Log.debug("NetworkUtils", "gate way ip = " + gateIP + ";dns1 = " + NetworkUtils.ipToString(dhcpInfo.dns1) + ";dns2 = " + NetworkUtils.ipToString(dhcpInfo.dns2));
            return gateIP;
        }
        return null;
    }

    /**
     * Walks every interface and every address on it. Each non-loopback IPv4 address overwrites the
     * one before, so the last one enumerated wins. Returns null when there is none or when
     * enumeration throws SocketException.
     */
    public static String getLocalIpAddress() {
        String localIp = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> inetAddresses = intf.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            localIp = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        Log.debug("NetworkUtils", "local ip = " + localIp);
        return localIp;
    }

    /**
     * Tries the URL only when ConnectionChecker reports internet access; otherwise it returns
     * false without connecting. A 200 response makes the result true, and any other status leaves
     * it false.
     */
    public static boolean canReachUrl(Context context, String url) {
        HttpURLConnection myConnection = null;
        boolean hasReachableURL = false;
        if ((new ConnectionChecker(context)).isInternetAvailable()) {
            Log.info("NetworkUtils", "current wifi has internet access");
            try {
                // The connection is wrapped by Firebase Performance instrumentation, so that
                // library also records the request.
                myConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
                myConnection.setRequestProperty("User-Agent", "Test");
                myConnection.setRequestProperty("Connection", "close");
                // Connecting times out after 1.5 seconds; no read timeout is set here.
                myConnection.setConnectTimeout(1500);
                myConnection.connect();
                if (myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    hasReachableURL = true;
                }
            } catch (IOException e) {
                Log.debug("NetworkUtils", "Couldn't check internet connection", e);
                if (url.equals("https://www.bing.com") || url.equals("https://www.google.com")) {
                    hasReachableURL = false;
                } else {
                    hasReachableURL = true;
                }
            } finally {
                if (myConnection != null) {
                    try {
                        myConnection.getInputStream().close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    myConnection.disconnect();
                }

            }
        } else {
            Log.error("NetworkUtils", "Internet not available!");
        }
        return hasReachableURL;
    }

    /**
     * Returns false for a null context, when the Wi-Fi NetworkInfo is missing, or when a
     * NullPointerException occurs, for example from a null ConnectivityManager.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null) {
                    return netInfo.isConnected();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // true when the connected network advertises both WPA and WPA2
    public static boolean isWifiMixedMode(Context context) {
        try {
            WifiManager mWiFiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return false;
            }
            List<ScanResult> scanResults = mWiFiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                    Log.info("NetworkUtils", "Current connect wifi, SSID:" + scanResult.SSID + "  capability:" + scanResult.capabilities);
                    // "WPA-" with its hyphen matches a WPA1 entry such as "[WPA-PSK-CCMP]" but not
                    // "[WPA2-PSK-CCMP]", where 2 follows the A. So "[WPA-PSK-CCMP][WPA2-PSK-CCMP]"
                    // is mixed and a WPA2-only entry is not. A null capability string throws and
                    // lands in the catch, giving false.
                    return scanResult.capabilities.contains("WPA-")
                            && scanResult.capabilities.contains("WPA2");
                }
            }
        } catch (Exception e) {
            Log.error("NetworkUtils", "exception in isWifiMixedMode:" + e);
        }
        return false;
    }

    /**
     * Not being connected, or lacking location permission, both give false; unlike isWifiSecure
     * there is no configuration fallback.
     */
    public static boolean isWifiWeak(Context context) {
        if (!isWifiConnected(context) ) {
            Log.debug("NetworkUtils", "Wifi is not connected");
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return isCurrentWifiWeak(context);
        }
        Log.debug("NetworkUtils", "no location permission");
        return false;
    }

    /**
     * Probes the URL stored under wifi_check_portal_url, or the built-in one, and expects 204 No
     * Content. Redirects are off, so a portal's 3xx reply shows as its own status instead of being
     * followed. Connect and read each time out after 10 seconds, and caching is off so a stored
     * reply cannot stand in for the probe.
     */
    public static boolean isCaptivePortal() {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            // start http connection
            final URL url = new URL(WifiCheckPrefs.getServer("wifi_check_portal_url", "http://connectivitycheck.gstatic.com/generate_204"));
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // do not follow redirects
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);
            in = urlConnection.getInputStream();

            int respCode = urlConnection.getResponseCode();
            Log.error("NetworkUtils", "isWifiSetPortal getResponseCode: " + respCode);
            // a captive portal answers with something other than 204
            return respCode != HttpURLConnection.HTTP_NO_CONTENT;

        } catch (Exception e) {
            // Any exception, including one thrown when the stream is opened for an error status,
            // reports no portal.
            return false;
        } finally {
            // Closes the stream first and then releases the connection, ignoring any close error.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

    }
}
