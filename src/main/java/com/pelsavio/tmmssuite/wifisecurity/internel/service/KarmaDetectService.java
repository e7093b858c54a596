package com.pelsavio.tmmssuite.wifisecurity.internel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;
import com.pelsavio.android.base.util.Log;

import java.util.List;
import java.util.UUID;

import app.event.DetectionEvent;

/**
 * Looks for a Karma access point, one that answers probe requests for any SSID: a hidden network
 * with a made-up SSID is added so the device probes for it, then a scan runs. An access point
 * advertising that SSID can only be a Karma AP. Posts DetectionEvent("karma_detect",
 * "wifi_unsafe" or "wifi_safe") once, then stops.
 */
public class KarmaDetectService extends Service {
    private static final String TAG = "KarmaDetectService";
    public static long scanTimeoutMillis = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    private String probeSsid;
    private int probeNetworkId = -1;
    private boolean finished;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that an earlier or throttled scan left are not this probe's answer.
            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)) {
                finish(hasProbeSsid());
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (probeSsid != null) {
            return START_NOT_STICKY;
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        probeSsid = "k" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        try {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + probeSsid + "\"";
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            probeNetworkId = wifiManager.addNetwork(config);
            registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            handler.postDelayed(() -> finish(hasProbeSsid()), scanTimeoutMillis);
            wifiManager.startScan();
        } catch (Exception e) {
            Log.error(TAG, "karma probe failed: " + e);
            finish(false);
        }
        return START_NOT_STICKY;
    }

    private boolean hasProbeSsid() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (probeSsid.equals(result.SSID)) {
                    Log.info(TAG, "karma AP found: " + result.BSSID);
                    return true;
                }
            }
        }
        return false;
    }

    private void finish(boolean karmaFound) {
        if (finished) {
            return;
        }
        cleanUp();
        String value = karmaFound ? "wifi_unsafe" : "wifi_safe";
        TmBus2.getInstance().post(new DetectionEvent("karma_detect", value));
        TmBus.getDefault().post(new DetectionEvent("karma_detect", value));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!finished) {
            cleanUp();
        }
    }

    /** Ends the probe: no more results are taken and the made-up network is removed. */
    private void cleanUp() {
        finished = true;
        handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {
            // never registered
        }
        if (probeNetworkId != -1) {
            wifiManager.removeNetwork(probeNetworkId);
            probeNetworkId = -1;
        }
    }
}
