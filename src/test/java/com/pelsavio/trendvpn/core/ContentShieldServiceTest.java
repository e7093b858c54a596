package com.pelsavio.trendvpn.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ProxyInfo;
import android.os.IBinder;
import android.os.Looper;

import com.pelsavio.trendvpn.IBlockRecord;
import com.pelsavio.trendvpn.inter.ITrendVpnConnectionChecker;
import com.pelsavio.trendvpn.inter.ITrendVpnTrafficHandler;
import com.pelsavio.trendvpn.shadows.ShadowVpnServiceBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The content-shield VPN: VpnManager's settings build the tunnel, and the service's rules give the
 * verdicts the engine asks for. VpnManager is a process-wide object that other tests' VPN starts
 * configure from their own threads, so this class runs in a sandbox of its own (its own
 * instrumented package set).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavio.trendvpn")
public class ContentShieldServiceTest {
    private static final int BROWSER_UID = 10101;

    @After
    public void tearDown() {
        VpnManager.INSTANCE.withVpnTrafficHandler(null).withVpnConnectionChecker(null).withBlockEncryptedDns(false);
    }

    private ShadowContentShieldService startVpn(boolean withProxy) {
        ShadowVpnServiceBuilder.reset();
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : Arrays.asList("com.example.browser", "com.example.mail")) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = pkg.endsWith("browser") ? BROWSER_UID : 10102;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        VpnManager.INSTANCE.withSessionName("Web Guard")
                .withAppList(new ArrayList<>(Arrays.asList("com.example.browser", "com.example.mail")))
                .withAllowMode(true)
                .withProxy("127.0.0.1:8091")
                .withHttpPorts(Arrays.asList(80, 8080))
                .withHttpsPorts(Collections.singletonList(443));
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        assertTrue(VpnManager.INSTANCE.restartVPNUnSafe(app));
        Intent started = shadowOf(app).getNextStartedService();
        if (!withProxy) started.removeExtra(ContentShieldService.Companion.getEXTRA_PROXY());

        IBinder checker = Robolectric.buildService(VpnUrlChecker.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnUrlChecker.class), checker);
        ContentShieldService service = Robolectric.buildService(ContentShieldService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // the service binds its callback service from its start thread: wait for the connection
        for (int i = 0; i < 500 && ReflectionHelpers.getField(service, "mServiceProxy") == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Shadow.extract(service);
    }

    @Test
    public void tunnelIsBuiltFromTheSettingsAndTheEnginePointsAtTheLocalProxy() {
        ShadowContentShieldService engine = startVpn(true);

        Object config = ShadowVpnServiceBuilder.lastConfig;
        assertEquals(Arrays.asList("com.example.browser", "com.example.mail"), ShadowVpnServiceBuilder.allowedApps);
        assertEquals(Arrays.asList("10.1.10.1/32", "fd00:1:fd00:1:fd00:1:fd00:1/128"), ShadowVpnServiceBuilder.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), ShadowVpnServiceBuilder.routes);
        assertEquals(10000, (int) ReflectionHelpers.getField(config, "mtu"));
        ProxyInfo proxy = ReflectionHelpers.getField(config, "proxyInfo");
        assertEquals(8091, proxy.getPort());

        ShadowContentShieldService.EngineSettings settings = engine.getSettings();
        assertEquals("127.0.0.1", settings.proxyIp);
        assertEquals(8091, settings.proxyPort);
        assertArrayEquals(new int[]{80, 8080}, settings.httpPorts);
        assertArrayEquals(new int[]{443}, settings.httpsPorts);
        assertTrue(ContentShieldService.Companion.getSAppsUid().contains(BROWSER_UID));
    }

    @Test
    public void dnsQueriesAndEncryptedDnsFollowTheRules() {
        VpnManager.INSTANCE.withBlockEncryptedDns(true).withVpnTrafficHandler(new ITrendVpnTrafficHandler() {
            public void handleIpPkt(int uid, byte[] pkt, int size) {}
            public void handleDnsRequestPkt(byte[] dns, int size) {}
            public byte[] getPktToWriteTun() { return null; }
            public boolean checkNeedHandleIpPkt(int uid, String ip) { return false; }
            public boolean checkNeedBlockDNSQuery(String domain) { return domain.endsWith("corp"); }
        });
        ShadowContentShieldService engine = startVpn(true);

        assertTrue(engine.dnsQuery("git.corp"));
        assertFalse(engine.dnsQuery("intranet.example"));
        assertFalse("a name without a dot is never sent", engine.dnsQuery("corp"));

        assertTrue("DNS over TLS is claimed", engine.packet(BROWSER_UID, "1.1.1.1", 853));
        assertTrue("DNS over HTTPS to a public resolver is cut", engine.connect(BROWSER_UID, "dns.google", "8.8.8.8", 443, 6));
        assertFalse("other HTTPS goes to the local proxy", engine.connect(BROWSER_UID, "example.com", "93.184.216.34", 443, 6));
    }

    @Test
    public void withoutProxyTheConnectionCheckerCutsAndHttpGetsTheBlockPage() throws Exception {
        File page = File.createTempFile("block", ".html");
        Files.write(page.toPath(), "<p>Blocked: %URL%</p>".getBytes(StandardCharsets.UTF_8));
        VpnManager.INSTANCE.withVpnConnectionChecker(new ITrendVpnConnectionChecker() {
            public IBlockRecord checkHttpBlockPage(int uid, String ip, String url, int len) {
                if (!url.contains("bad.example")) return null;
                return new IBlockRecord.Stub() {
                    public boolean getAssetFile() { return false; }
                    public String getFilePath() { return page.getPath(); }
                    public Map<String, String> getReplaceMap() { return Collections.singletonMap("%URL%", url); }
                };
            }

            public boolean checkNeedBlockConnection(int uid, String ip, int port, String domain, int len) {
                return "bad.example".equals(domain);
            }
        });
        ShadowContentShieldService engine = startVpn(false);

        assertTrue(engine.connect(BROWSER_UID, "bad.example", "203.0.113.5", 443, 6));
        assertFalse(engine.connect(BROWSER_UID, "good.example", "203.0.113.6", 443, 6));

        String response = new String(engine.httpRequest(BROWSER_UID, 7, "GET", "bad.example", "/x", "203.0.113.5", 80), StandardCharsets.UTF_8);
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.endsWith("<p>Blocked: http://bad.example/x</p>"));
        assertNull(engine.httpRequest(BROWSER_UID, 8, "GET", "good.example", "/", "203.0.113.6", 80));
    }
}
