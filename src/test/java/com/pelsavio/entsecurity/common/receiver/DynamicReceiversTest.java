package com.pelsavio.entsecurity.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.Services;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.tmmssuite.scan.internal.Scan;
import com.pelsavio.tmmssuite.scan.internal.ScanSettings;
import com.pelsavio.tmmssuite.wifisecurity.internel.service.WifiCheckService;
import com.pelsavio.unified.helpers.TimeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import app.token.ProtectionState;
import app.wifi2.WifiCheckThrottle;

/** The receivers XdrApp registers at the start, driven by the system broadcasts they listen for. */
@RunWith(RobolectricTestRunner.class)
public class DynamicReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the broadcast to each receiver the app registered for its action, as the system does
     * (without running what else waits on the main looper).
     */
    private void send(Intent intent) {
        int delivered = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(intent.getAction())) {
                w.getBroadcastReceiver().onReceive(app, intent);
                delivered++;
            }
        }
        assertTrue("no receiver registered for " + intent.getAction(), delivered > 0);
    }

    @Before
    public void setUp() {
        Enrolled.enroll(true);
    }

    @After
    public void tearDown() throws Exception {
        Enrolled.unenroll();
        ProtectionState.getInstance().applyPolicy(new JSONObject());
    }

    @Test
    public void joiningWifiStartsTheWifiCheck() throws Exception {
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"wifi_check\":true}"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiCheckThrottle.resetScanTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // up for more than one throttle window
        NetworkChangedReceiver.wifiConnected.set(false);
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the start began
        }

        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WifiCheckService.class.getName(), started.getComponent().getClassName());
    }

    private void battery(int level, int plugged) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void pendingScanResumesOnlyWhenChargedEnough() throws InterruptedException {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        try {
            // a full scan that an earlier test began still runs on its own thread: the receiver waits for it
            Services.await("an earlier scan to end", () -> !Scan.isScanning());
            ScanSettings.setScanDelayedAfterPatternUpdate(true);
            battery(40, 0);
            assertTrue(ScanSettings.isScanDelayedAfterPatternUpdate());
            battery(40, BatteryManager.BATTERY_PLUGGED_AC); // charging and at least 30%
            assertFalse(ScanSettings.isScanDelayedAfterPatternUpdate());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void clockChangeSyncsTheTimeAgain() throws Exception {
        // An SNTP stand-in on a loopback address of its own ("ntp.servers" names the servers),
        // one day ahead of this machine.
        String address = "127.0.0." + (2 + (int) (Math.random() * 250));
        String servers = System.getProperty("ntp.servers");
        long dayAhead = 24 * 3600 * 1000L;
        try (DatagramSocket ntp = new DatagramSocket(123, InetAddress.getByName(address))) {
            Thread server = new Thread(() -> {
                try {
                    byte[] buf = new byte[48];
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ntp.receive(p);
                    System.arraycopy(buf, 40, buf, 24, 8); // originate = the client's transmit time
                    long secs = (System.currentTimeMillis() + dayAhead) / 1000 + 2208988800L;
                    for (int off : new int[]{32, 40}) {
                        for (int i = 0; i < 8; i++) {
                            buf[off + i] = (byte) (i < 4 ? secs >> (24 - 8 * i) : 0);
                        }
                    }
                    buf[0] = 0x1c; // version 3, server
                    ntp.send(new DatagramPacket(buf, 48, p.getSocketAddress()));
                } catch (Exception ignored) {
                    // the socket closed
                }
            });
            server.start();
            System.setProperty("ntp.servers", address);
            while (TimeUtils.isSyncing.get()) {
                Thread.sleep(50); // the start's own sync
            }
            TimeUtils.bootOffset.set(0);

            send(new Intent(Intent.ACTION_TIME_CHANGED));
            for (int i = 0; i < 100 && !TimeUtils.isSynced(); i++) {
                Thread.sleep(50);
            }
            assertTrue(TimeUtils.isSynced());
            assertTrue(Math.abs(TimeUtils.now() - System.currentTimeMillis() - dayAhead) < 60_000);
        } finally {
            System.setProperty("ntp.servers", servers == null ? "" : servers);
            TimeUtils.bootOffset.set(0);
        }
    }
}
