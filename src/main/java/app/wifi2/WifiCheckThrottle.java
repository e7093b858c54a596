/*
 * Rate-limits Wi-Fi security checks. requestWifiCheck acts only when policy enables the check,
 * fine location permission is granted and the device is on Wi-Fi, and then at most once per
 * 10-second window of elapsed realtime. A request that passes posts an initial event with every
 * flag false, marks five checks pending on the shared state holder and then starts the check
 * service. resetScanTime clears the shared timestamp so that the next request can pass the window.
 */
package app.wifi2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.pelsavio.tmmssuite.wifisecurity.WifiCheckManager;
import com.pelsavio.unified.helpers.StringHelper;

import app.about.AppInfo;

import event.model.WifiCheckEvent;

import agent.core.AppSettings;

public class WifiCheckThrottle {
    public static void resetScanTime() {
        // Zero makes the next diff equal the time since boot, so the next request passes once the
        // device has been up for more than 10 seconds.
        lastScanTime = 0;
    }

    public static void requestWifiCheck() {
        try {
            if (AppSettings.sPolicyConfig.isWifiCheckEnabled() &&
                    ContextCompat.checkSelfPermission(AppInfo.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    StringHelper.isOnWifi()) {
                // elapsedRealtime counts from boot and does not move with wall-clock changes, so
                // the window cannot be skipped or stretched by the user setting the clock.
                long curTs = SystemClock.elapsedRealtime();
                // The lock makes the read-compare-write of lastScanTime atomic, so two callers
                // arriving together cannot both pass the window.
                synchronized (WifiCheckThrottle.class) {
                    long diff = curTs - lastScanTime;
                    // The compare is strict: with last=5000, now=15000 gives diff 10000 and the
                    // request is dropped, while now=15001 passes.
                    if (diff > SCAN_TIME_THRESHOLD) {
                        lastScanTime = curTs;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new WifiCheckEvent(StringHelper.getWifiName(AppInfo.appContext), StringHelper.getWifiBssid(AppInfo.appContext), false, false, false));

                        // Pending flags are set before the service starts, so the service finds
                        // all five checks marked when it runs.
                        WifiCheckManager.getWifiStateHolder().setEncryptionCheckPending(true);
                        WifiCheckManager.getWifiStateHolder().setArpCheckPending(true);
                        WifiCheckManager.getWifiStateHolder().setDnsCheckPending(true);
                        WifiCheckManager.getWifiStateHolder().setSslCheckPending(true);
                        WifiCheckManager.getWifiStateHolder().setPortalCheckPending(true);
                        WifiCheckManager.startWifiCheckService(AppInfo.appContext);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed; if it happens after lastScanTime was updated,
            // requests stay blocked for the rest of the window.
            e.printStackTrace();
        }
    }

    private static final long SCAN_TIME_THRESHOLD = 10000; // 10 seconds
    public static long lastScanTime = 0;
}
