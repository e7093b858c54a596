package com.pelsavio.tmmssuite.wifisecurity.internel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelsavio.android.base.bus.TmBus2;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.event.DetectionEvent;
import com.sun.net.httpserver.HttpServer;
import detect.AccessEvent;
import java.net.InetSocketAddress;
import app.wifi.WifiCheckPrefs;
import callback.WifiCheckCallback;
import kotlin.Unit;
import kotlinx.coroutines.Job;
import wifievent.WifiEvent;

/**
 * One Wi-Fi check run: the network state decides the encryption verdict, and the steps' results
 * travel as DetectionEvents to the alert (WifiCheckCallback) or, with MDM checks on, the status
 * (WifiEvent).
 * Its steps travel over the app-wide TmBus2, which an earlier test can leave holding (see
 * MarsScannerTest), so this class runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavio.tmmssuite.wifisecurity.internel.service.WifiCheckServiceTest")
public class WifiCheckServiceTest {
    private static final String BSSID = "02:11:22:33:44:55";
    private Job job;
    private final List<ServiceController<WifiCheckService>> services = new ArrayList<>();
    private final List<WifiCheckCallback> alerts = Collections.synchronizedList(new ArrayList<>());
    private final List<WifiEvent> statuses = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onWifiEvent(WifiEvent event) {
        statuses.add(event);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Probes go only to a closed port on this machine: no portal, no reachable probe server.
        WifiCheckPrefs.store.encode("wifi_check_portal_url", "http://127.0.0.1:9/generate_204");
        WifiCheckPrefs.store.encode("wifi_check_probe_url", "http://127.0.0.1:9/");
        WifiCheckPrefs.setMdmCheckEnabled(false);
        job = TmBus2.createJob();
        TmBus2.getInstance().subscribe(job, WifiCheckCallback.class, cb -> {
            alerts.add(cb);
            return Unit.INSTANCE;
        });
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        for (ServiceController<WifiCheckService> service : services) {
            service.destroy();
        }
        TmBus2.cancelJob(job);
        EventBus.getDefault().unregister(this);
        // Cancelled subscribers leave the shared bus only once the main looper runs them out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void connectTo(String capabilities) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSSID("\"cafe\"");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.BSSID = BSSID;
        result.SSID = "cafe";
        result.capabilities = capabilities;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }

    private WifiCheckCallback runCheck(String capabilities) throws InterruptedException {
        connectTo(capabilities);
        alerts.clear();
        ServiceController<WifiCheckService> service = Robolectric.buildService(WifiCheckService.class).create().startCommand(0, 1);
        idleUntil(() -> !alerts.isEmpty());
        service.destroy();
        assertEquals(1, alerts.size());
        return alerts.get(0);
    }

    @Test
    public void openNetworkIsReportedUnsafeAndWpa2Safe() throws Exception {
        WifiCheckCallback open = runCheck("[ESS]");
        assertTrue(open.isIssueDetected());
        assertFalse(open.isEncrypted());

        WifiCheckCallback wpa2 = runCheck("[WPA2-PSK-CCMP][ESS]");
        assertFalse(wpa2.isIssueDetected());
        assertTrue(wpa2.isEncrypted());

        WifiCheckCallback wep = runCheck("[WEP][ESS]");
        assertTrue(wep.isIssueDetected());
    }

    @Test
    public void unsafeArpResultRaisesAnArpAlert() throws Exception {
        services.add(Robolectric.buildService(WifiCheckService.class).create());
        shadowOf(Looper.getMainLooper()).idle(); // its listeners subscribe on the main thread
        TmBus2.getInstance().post(new DetectionEvent("arp_detect", "wifi_unsafe"));
        idleUntil(() -> !alerts.isEmpty());
        assertEquals("arp_detect", alerts.get(0).getAlertSource());
        assertTrue(WifiCheckPrefs.isMitmCheckEnabled());
    }

    @Test
    public void withMdmChecksTheChainEndsInAStatusCarryingEveryFinding() throws Exception {
        WifiCheckPrefs.setMdmCheckEnabled(true);
        WifiCheckPrefs.setCertCheckEnabled(false);
        WifiCheckPrefs.setKarmaCheckEnabled(false);
        services.add(Robolectric.buildService(WifiCheckService.class).create());
        shadowOf(Looper.getMainLooper()).idle(); // its listeners subscribe on the main thread
        // A changed certificate is recorded; with the karma check off the status follows.
        TmBus2.getInstance().post(new DetectionEvent("cert_detect", "CN=rogue"));
        idleUntil(() -> !statuses.isEmpty());
        WifiEvent status = statuses.get(0);
        assertNotNull(status);
        assertTrue(status.isMitmDetected());
        assertEquals("cert_detect", status.getMitmType());
        assertEquals("CN=rogue", status.getCertIssue());
        assertTrue(status.isCertPinFailed());
        assertTrue(alerts.isEmpty());
    }

    @Test
    public void firstReachableProbeRunsTheSslStripCheckWhichRaisesItsAlert() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/check.html", exchange -> {
            byte[] body = "<a href=\"http://bank.example/\">login</a>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            WifiCheckPrefs.store.encode("wifi_check_ssl_strip_url",
                    "http://127.0.0.1:" + page.getAddress().getPort() + "/check.html");
            WifiCheckPrefs.setMitmCheckEnabled(false);
            services.add(Robolectric.buildService(WifiCheckService.class).create());
            shadowOf(Looper.getMainLooper()).idle();
            TmBus2.getInstance().post(new AccessEvent("ping_google", true));
            idleUntil(() -> !alerts.isEmpty());
            assertEquals("ssl_strip_detect", alerts.get(0).getAlertSource());
            assertTrue(alerts.get(0).isIssueDetected());
        } finally {
            page.stop(0);
        }
    }
}
