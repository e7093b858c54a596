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

import android.content.Intent;
import android.net.NetworkCapabilities;
import androidx.navigation.Navigation;
import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.Services;
import com.pelsavio.entsecurity.common.receiver.NetworkChangedReceiver;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.ui.main.SecurityFragment;
import com.pelsavio.entsecurity.common.ui.main.SecurityViewModel;
import com.pelsavio.entsecurity.saas.SaaSConst;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import app.token.ProtectionState;
import app.wifi2.WifiCheckThrottle;
import event.model.WifiCheckEvent;
import saasstub.StandInSaasServer;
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
 * (WifiEvent). From the app's start, the alert reaches the Security tab; the status reaches it and
 * the SaaS server through the agent's observer.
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
    private final List<WifiCheckEvent> tabEvents = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onWifiEvent(WifiEvent event) {
        statuses.add(event);
    }

    @Subscribe
    public void onTabEvent(WifiCheckEvent event) {
        tabEvents.add(event);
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

    /**
     * Joins the network (its broadcast to the app's receiver), runs the check the app starts and
     * gives the Security tab's Wi-Fi rows once its result (after the start's event) has landed.
     */
    private List<String> tabRowsAfterJoining(SecurityFragment tab, String capabilities, boolean internet) throws Exception {
        connectTo(capabilities);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (internet) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        ConnectivityManager cm = (ConnectivityManager) tab.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the starts before this one
        }
        NetworkChangedReceiver.wifiConnected.set(false);
        WifiCheckThrottle.resetScanTime();
        tabEvents.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<WifiCheckService> service = Robolectric.buildService(WifiCheckService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Services.await("the check's result on the Security tab", () -> tabEvents.size() >= 2);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (SecurityViewModel.ChildTag row : tab.viewModel.getWifiGroup().children) rows.add(row.title + ": " + row.desc);
        return rows;
    }

    @Test
    public void fromTheAppsStartAnOpenNetworkShowsAWeakEncryptionRowAndWithMdmChecksIsReported() throws Exception {
        Enrolled.enroll(true);
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"wifi_check\":true}"));
        ShadowEnvironment.addExternalDir("sdcard"); // the Security tab reads the shared storage's state
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // up for more than one throttle window
        String baseUrl = SaaSConst.getBaseUrl();
        StandInSaasServer saas = new StandInSaasServer();
        ServiceController<MainService> agent = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            SaaSConst.setBaseUrl(saas.baseUrl());
            // The reference sites the check pings: a page on this machine.
            saas.reply("ping", "{}");
            WifiCheckPrefs.store.encode("wifi_check_bing_url", saas.baseUrl() + "/api/ping");
            WifiCheckPrefs.store.encode("wifi_check_google_url", saas.baseUrl() + "/api/ping");
            Navigation.findNavController(main.get(), R.id.nav_host_fragment).navigate(R.id.navigation_security);
            shadowOf(Looper.getMainLooper()).idle();
            SecurityFragment tab = (SecurityFragment) main.get().getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
            List<String> weak = List.of("cafe: " + tab.getString(R.string.wifi_weak_encrypted_desc));

            // The alert path, then (MDM checks on, with internet) the status path.
            for (boolean mdm : new boolean[]{false, true}) {
                WifiCheckPrefs.setMdmCheckEnabled(mdm);
                assertEquals(weak, tabRowsAfterJoining(tab, "[ESS]", mdm));
                assertEquals(List.of(), tabRowsAfterJoining(tab, "[WPA2-PSK-CCMP][ESS]", mdm));
            }
            StandInSaasServer.Request report;
            do {
                report = saas.requests.poll(20, TimeUnit.SECONDS);
            } while (!report.path.equals("networkinfo"));
            assertEquals("cafe", new JSONObject(report.body).getString("ssid"));
        } finally {
            main.destroy();
            agent.destroy();
            saas.close();
            SaaSConst.setBaseUrl(baseUrl);
            ProtectionState.getInstance().applyPolicy(new JSONObject());
            Enrolled.unenroll();
        }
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
