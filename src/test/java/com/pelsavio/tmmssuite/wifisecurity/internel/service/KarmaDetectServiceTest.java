package com.pelsavio.tmmssuite.wifisecurity.internel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelsavio.android.base.bus.TmBus2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.event.DetectionEvent;
import kotlin.Unit;
import kotlinx.coroutines.Job;

/**
 * An access point that answers for the made-up SSID the service probes is a Karma AP.
 * Its steps travel over the app-wide TmBus2, which an earlier test can leave holding (see
 * MarsScannerTest), so this class runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavio.tmmssuite.wifisecurity.internel.service.KarmaDetectServiceTest")
public class KarmaDetectServiceTest {
    private Job job;
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private WifiManager wifi;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        job = TmBus2.createJob();
        TmBus2.getInstance().subscribe(job, DetectionEvent.class, event -> {
            if (event.getType().equals("karma_detect")) {
                results.add(event.getValue());
            }
            return Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TmBus2.cancelJob(job);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String scanWith(boolean answerForProbeSsid) throws InterruptedException {
        // No results yet (the shadow's startScan broadcasts at once when it has some).
        shadowOf(wifi).setScanResults(Collections.emptyList());
        Robolectric.buildService(KarmaDetectService.class).create().startCommand(0, 1);
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals(1, configured.size());
        ScanResult honest = new ScanResult();
        honest.SSID = "cafe";
        honest.BSSID = "02:00:00:00:00:01";
        List<ScanResult> scan = new ArrayList<>(Collections.singletonList(honest));
        if (answerForProbeSsid) {
            ScanResult karma = new ScanResult();
            karma.SSID = configured.get(0).SSID.replace("\"", "");
            karma.BSSID = "02:00:00:00:00:02";
            scan.add(karma);
        }
        shadowOf(wifi).setScanResults(scan);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The probe network is removed again.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void apAnsweringForTheProbeSsidIsUnsafeOthersSafe() throws Exception {
        assertEquals("wifi_unsafe", scanWith(true));
        results.clear();
        assertEquals("wifi_safe", scanWith(false));
    }
}
