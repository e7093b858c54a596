package com.pelsavio.entsecurity.saas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.pelsavio.entsecurity.Services.await;
import static com.pelsavio.entsecurity.Services.nextStarted;
import static com.pelsavio.entsecurity.Services.serve;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpAgent;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.entsecurity.Services;
import com.pelsavio.pacproxy.TrendProxyManagerImpl;
import com.pelsavio.pacproxy.services.TrendProxyService;
import com.pelsavio.pacproxy.services.UrlCheckService;
import com.pelsavio.trendvpn.core.ContentShieldService;
import com.pelsavio.trendvpn.core.VpnUrlChecker;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.ztnpClient.ZtnpConnManageService;
import com.pelsavio.ztnpClient.ZtnpConnService;
import com.pelsavio.ztnpClient.UtilsFileProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import net.obtedex.VpnProxyManager;
import standin.ztna.HttpStandIn;
import standin.ztnp.ZtnpGatewayStandIn;

/**
 * The Secure access tab of the main screen: its VPN switch, then ZTNP connect and disconnect
 * against the stand-ins. The agents, VPN state and ZTSA mode are process-wide, so this class runs
 * in a sandbox of its own (its own instrumented package set).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavio.entsecurity.saas.ztsa")
public class ZtsaFragmentTest {
    private Application app;
    private org.robolectric.android.controller.ServiceController<VpnUrlChecker> checker;
    private HttpStandIn rest;
    private ZtnpGatewayStandIn gw;
    private ServiceController<ZtnpConnService> conn;

    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String resource(String name, boolean base64) throws Exception {
        try (InputStream in = ZtsaFragmentTest.class.getResourceAsStream(name)) {
            byte[] b = in.readAllBytes();
            return base64 ? Base64.encodeToString(b, Base64.NO_WRAP) : new String(b, StandardCharsets.US_ASCII);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        PreferenceStore.setEulaAccepted(true);
        PreferenceStore.setToken(b64("{\"alg\":\"none\"}") + "." + b64("{\"cid\":\"co-1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}") + ".sig");
        String device = PreferenceStore.getDeviceId();
        // the zero-trust server and gateway, the server's address in settings as the ZTSA config stores it
        rest = new HttpStandIn();
        gw = new ZtnpGatewayStandIn("section-token", "sk-1", "corp-svc");
        String ini = "[common]\ncontroller_fqdn = " + rest.url() + "\nconnector_tun_ip = 100.64.0.1\ntun_ip = 100.64.0.2\n\n"
                + "[corp]\ntype = visitor\nztnps_addr = 127.0.0.1\nztnps_port = " + gw.port()
                + "\nztnps_token = section-token\nztnps_region = r1\nsk = sk-1\nserver_name = corp-svc\n";
        rest.reply("/agentsvc/ext/v1/agent/device", 200, "{\"token\":\"agent-token\"}");
        rest.reply("/agentsvc/ext/v1/agent/configuration", 200, "{\"tunnel_info\":{\"ztnp_client_ini\":" + JSONObject.quote(ini) + "}}");
        rest.reply("/certsvc/ext/v1/enrollment/companies/" + device + "/certificates", 200,
                "{\"cert\":\"" + resource("/ztnp/client.p12", true) + "\",\"serverCA\":" + JSONObject.quote(resource("/ztnp/ca.pem", false)) + "}");
        rest.reply("/agentsvc/ext/v1/agent/appsummary", 200, "{\"version\":\"1\",\"apps\":[]}");
        rest.reply("/agentsvc/ext/v1/agent/inactive_timeout", 200, "{\"enable\":false,\"timeout\":30}");
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Enabled);
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto; // the mode is read once per process: read it again
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
        ZtsaPreferences.setZtnaAvailable(true);
        ZtsaPreferences.setZtnpFqdnServer(rest.url());
        ZtsaPreferences.setZtsaUser("user-1");
        // signed in on the web login: its cookie, valid for an hour
        ZtsaPreferences.setZtnpCookie("sid=1");
        ZtsaPreferences.setLastUpdateTime(System.currentTimeMillis() / 1000 + 3600);
        ZtsaPreferences.setZtnpToken(null);
        // the tunnel address of an earlier session, which the gateway gives again (a new one restarts the VPN)
        ZtsaPreferences.setZtnpTunIp("100.64.0.2");
        agent.core.AppSettings.sUnifiedAgent.init(); // the app's own policy, whatever an earlier test installed
        // no tunnel from an earlier test in this JVM: its checker is gone and the VPN is off
        Robolectric.buildService(VpnUrlChecker.class).create().destroy();
        Services.dropProxyBinding(app); // nor a proxy binding left by one
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
    }

    @After
    public void tearDown() throws Exception {
        if (conn != null) {
            conn.destroy();
        }
        // later tests in this JVM start with the VPN and its proxy off and unbound
        if (checker != null) {
            checker.destroy(); // the tunnel's checker goes with the tunnel: its status is STOP again
        }
        VpnProxyManager.INSTANCE.stopProxy();
        TrendProxyManagerImpl.INSTANCE.onServiceDisconnected(new ComponentName(app, TrendProxyService.class));
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        ZtsaPreferences.setZtnpToken(null);
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Disabled);
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto;
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
        ZtsaPreferences.setZtnaAvailable(false);
        ZtsaPreferences.setZtnpCookie(null);
        gw.close();
        rest.close();
    }

    @Test
    public void tabTurnsTheVpnOnThenConnectsAndDisconnectsZtnp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.navigation_secure_access);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        ZtsaFragment tab = (ZtsaFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(app.getString(R.string.off), tab.wtpStatusText.getText().toString());

        // the VPN switch (consent already given) starts the local proxy and then the tunnel
        ShadowVpnService.setPrepareResult(null);
        serve(app, UrlCheckService.class, Robolectric.buildService(UrlCheckService.class).create().get().onBind(new Intent()));
        serve(app, TrendProxyService.class, Robolectric.buildService(TrendProxyService.class).create().get().onBind(new Intent()));
        VpnUtil.observeVpnStatus(app); // as MainService's AppInitializer does
        tab.vpnSwitch.performClick();
        Intent tunnel = nextStarted(app, ContentShieldService.class, null);
        // the tunnel service binds its checker by action and package
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.pelsavio.trendvpn.server").setPackage(app.getPackageName()),
                new ComponentName(app, VpnUrlChecker.class), (checker = Robolectric.buildService(VpnUrlChecker.class).create()).get().onBind(new Intent()));
        Robolectric.buildService(ContentShieldService.class, tunnel).create().startCommand(0, 1);
        await("VPN on", VpnUtil::isTmVpnRunning);
        assertEquals(app.getString(R.string.on), tab.wtpStatusText.getText().toString());

        // private access: Connect binds the ZTNP manager and starts it with the stored cookie
        assertEquals(app.getString(R.string.connect), tab.privateAccessAction.getText().toString());
        Robolectric.buildContentProvider(UtilsFileProvider.class).create(); // the ":remote" process's start
        ServiceController<ZtnpConnManageService> manager = Robolectric.buildService(ZtnpConnManageService.class).create();
        serve(app, ZtnpConnManageService.class, manager.get().onBind(new Intent()));
        tab.privateAccessAction.performClick();
        Intent managerStart = nextStarted(app, ZtnpConnManageService.class, null);
        assertEquals(app.getString(R.string.connecting), tab.privateAccessStatus.getText().toString());
        conn = Robolectric.buildService(ZtnpConnService.class).create();
        serve(app, ZtnpConnService.class, conn.get().onBind(new Intent()));
        manager.get().onStartCommand(managerStart, 0, 1);
        conn.get().onStartCommand(nextStarted(app, ZtnpConnService.class, "start"), 0, 1);
        await("connected", () -> app.getString(R.string.connected).contentEquals(tab.privateAccessStatus.getText()));
        assertEquals("agent-token", ZtsaPreferences.getZtnpToken());
        assertEquals(app.getString(R.string.disconnect), tab.privateAccessAction.getText().toString());

        // Disconnect logs out: the tunnel stops, and with it the VPN it ran in
        tab.privateAccessAction.performClick();
        conn.get().onStartCommand(nextStarted(app, ZtnpConnService.class, "stop"), 0, 2);
        conn.destroy(); // it stopped itself
        conn = null;
        await("gateway link closed", () -> gw.closedLinks > 0);
        await("disconnected", () -> !ZtnpAgent.isBound()
                && (tab.privateAccessLayout.getVisibility() != android.view.View.VISIBLE
                    || app.getString(R.string.disconnected).contentEquals(tab.privateAccessStatus.getText())));
        assertNull(ZtsaPreferences.getZtnpCookie());
    }
}
