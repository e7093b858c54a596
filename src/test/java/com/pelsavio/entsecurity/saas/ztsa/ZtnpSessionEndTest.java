package com.pelsavio.entsecurity.saas.ztsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelsavio.entsecurity.Services.await;
import static com.pelsavio.entsecurity.Services.nextStarted;
import static com.pelsavio.entsecurity.Services.serve;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.ztnpClient.UtilsFileProvider;
import com.pelsavio.ztnpClient.ZtnpConnManageService;
import com.pelsavio.ztnpClient.ZtnpConnService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dorvalor.vpn.VpnTrafficHandler;
import standin.ztna.HttpStandIn;
import standin.ztnp.ZtnpGatewayStandIn;

/**
 * How the app ends a connected ZTNP session the tunnel reports over: the inactive-timeout policy's force logout
 * (109) and an expired token (the policy query answered 401); outgoing traffic restarts the inactive timer. Both drop the stored credentials, stop the tunnel
 * and unbind; a force logout keeps its code for the "sign in again" message, an expiry records "not logged in".
 * The agent and ZTSA state are process-wide, so this class runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.pelsavio.entsecurity.saas.ztsa", "com.pelsavio.ztnpClient"})
public class ZtnpSessionEndTest {
    private Application app;
    private HttpStandIn rest;
    private ZtnpGatewayStandIn gw;
    private ServiceController<ZtnpConnService> conn;
    private final List<ZtsaEvent.EventType> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(ZtsaEvent event) {
        events.add(event.getEventType());
    }

    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String resource(String name, boolean base64) throws Exception {
        try (InputStream in = ZtnpSessionEndTest.class.getResourceAsStream(name)) {
            byte[] b = in.readAllBytes();
            return base64 ? Base64.encodeToString(b, Base64.NO_WRAP) : new String(b, StandardCharsets.US_ASCII);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as on a device: unbinding does not report a disconnect (only a dying service process does)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        PreferenceStore.setToken(b64("{\"alg\":\"none\"}") + "." + b64("{\"cid\":\"co-1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}") + ".sig");
        String device = PreferenceStore.getDeviceId();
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
        ZtsaPreferences.setZtnpFqdnServer(rest.url());
        ZtsaPreferences.setZtsaUser("user-1");
        ZtsaPreferences.setZtnpCookie("sid=1"); // signed in on the web login, for an hour
        ZtsaPreferences.setLastUpdateTime(System.currentTimeMillis() / 1000 + 3600);
        ZtsaPreferences.setZtnpToken(null);
        ZtsaPreferences.setZtnpError(0);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (conn != null) {
            conn.destroy();
        }
        ZtnpAgent.unbindZtnp(app, "test");
        ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
        gw.close();
        rest.close();
    }

    /** Connect as the Secure access tab does (ZtnpAgent binds the manager and starts it with the cookie), the services driven as the system would. */
    private void connect() throws Exception {
        Robolectric.buildContentProvider(UtilsFileProvider.class).create(); // the ":remote" process's start
        ServiceController<ZtnpConnManageService> manager = Robolectric.buildService(ZtnpConnManageService.class).create();
        serve(app, ZtnpConnManageService.class, manager.get().onBind(new Intent()));
        ZtnpAgent.startOrBind();
        Intent managerStart = nextStarted(app, ZtnpConnManageService.class, null);
        conn = Robolectric.buildService(ZtnpConnService.class).create();
        serve(app, ZtnpConnService.class, conn.get().onBind(new Intent()));
        manager.get().onStartCommand(managerStart, 0, 1);
        conn.get().onStartCommand(nextStarted(app, ZtnpConnService.class, "start"), 0, 1);
        await("connected", () -> ZtsaPreferences.getZtnpStatus() == ZtsaStatus.CONNECTED);
        assertEquals("agent-token", ZtsaPreferences.getZtnpToken());
    }

    /** The session ended: credentials gone, the tunnel told to stop (and its gateway link closed), the agent unbound. */
    private void assertSessionEnded() throws Exception {
        await("agent unbound", () -> !ZtnpAgent.isBound());
        assertNull(ZtsaPreferences.getZtnpToken());
        assertNull(ZtsaPreferences.getZtnpCookie());
        assertTrue(events.toString(), events.contains(ZtsaEvent.EventType.ZTNP_STOPPING));
        conn.get().onStartCommand(nextStarted(app, ZtnpConnService.class, "stop"), 0, 2);
        conn.destroy(); // it stopped itself
        conn = null;
        await("gateway link closed", () -> gw.closedLinks > 0);
    }

    @Test
    public void inactiveTimeoutForcesLogoutAndAsksToSignInAgain() throws Exception {
        // the policy: log out after 0 minutes without traffic
        rest.reply("/agentsvc/ext/v1/agent/inactive_timeout", 200, "{\"enable\":true,\"timeout\":0}");
        connect();
        await("force logout", () -> ZtsaPreferences.getZtnpErrorCode() == 109);
        assertSessionEnded();
        assertEquals(app.getString(R.string.ztsa_error_need_resign), ZtnpCallbacks.getErrorMessage(ZtsaPreferences.getZtnpErrorCode()));
    }

    @Test
    public void outgoingTrafficRestartsTheInactiveTimer() throws Exception {
        rest.reply("/agentsvc/ext/v1/agent/inactive_timeout", 200, "{\"enable\":true,\"timeout\":1}");
        connect();
        ZtnpConnService service = conn.get();
        await("policy applied", () -> timer(service) != null);
        Timer first = timer(service);
        // an app's TCP SYN 10.0.0.2:40000 -> 10.9.9.9:443, as the VPN hands it over
        ByteBuffer syn = ByteBuffer.allocate(40);
        syn.put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0)
                .put(new byte[]{10, 0, 0, 2}).put(new byte[]{10, 9, 9, 9})
                .putShort((short) 40000).putShort((short) 443).putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0);
        new VpnTrafficHandler().handleIpPkt(10001, syn.array(), 40);
        await("timer restarted", () -> timer(service) != first);
        assertEquals(0, ZtsaPreferences.getZtnpErrorCode());
    }

    private static Timer timer(ZtnpConnService service) {
        synchronized (service.inactiveLock) {
            return service.inactiveTimer;
        }
    }

    @Test
    public void expiredTokenEndsTheSessionAsNotLoggedIn() throws Exception {
        rest.reply("/agentsvc/ext/v1/agent/inactive_timeout", 401, "{}");
        connect();
        await("token expiry", () -> ZtsaPreferences.getZtnpErrorCode() == 90000);
        assertSessionEnded();
        assertFalse(ZtnpAgent.isRestartFlagSet());
    }
}
