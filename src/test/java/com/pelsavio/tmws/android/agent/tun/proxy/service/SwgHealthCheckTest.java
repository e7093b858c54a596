package com.pelsavio.tmws.android.agent.tun.proxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.pelsavio.entsecurity.saas.ztsa.SwgAgent;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaStatus;
import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.about.AppInfo;
import app.context.AppContextHolder;
import app.zenderen.GlobalState;
import standin.ztna.HttpStandIn;

/**
 * The SWG agent's start checks each upstream its PAC names with GET /v1/auth/health sent through that upstream:
 * one that answers 400 (the SWG proxy's answer to the check, which carries no credentials) is healthy and takes
 * the URLs the PAC gives it; any other answer marks it unhealthy and the PAC's next choice (DIRECT) is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class SwgHealthCheckTest {
    private Application app;
    private HttpStandIn swg;
    private HttpStandIn healthy;
    private HttpStandIn other;
    private ServiceController<Tun2HttpVpnService> controller;
    private final String ztnaHost = ConfigUtils.ztnaHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.application = app;
        AppContextHolder.initialize();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        swg = new HttpStandIn();
        healthy = new HttpStandIn();
        other = new HttpStandIn();
        healthy.reply("/v1/auth/health", 400, "");
        healthy.reply("/a", 200, "healthy upstream");
        other.reply("/v1/auth/health", 200, "ok");
        other.reply("/b", 200, "other upstream");
        swg.reply("/b", 200, "origin");
        swg.reply("/rest/ztna_endpoint/proxysettings", 200,
                "{\"statusCode\":1000200,\"data\":{\"android\":{\"PacURL\":\"" + swg.url() + "/pac/agent.pac\"}}}");
        swg.reply("/rest/ztna_endpoint/heartbeat", 200, "{\"statusCode\":1000200}");
        swg.reply("/pac/agent.pac", 200, "function FindProxyForURL(url, host) {"
                + " if (url.indexOf('/a') >= 0) return 'PROXY localhost:" + healthy.port() + "; DIRECT';"
                + " if (url.indexOf('/b') >= 0) return 'PROXY localhost:" + other.port() + "; DIRECT';"
                + " return 'DIRECT'; }");
        try (ServerSocket free = new ServerSocket(0)) {
            ConfigUtils.localProxyPort = free.getLocalPort();
        }
        // the agent's company (the token's "cid"), its SWG host and token
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        PreferenceStore.setToken(Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString("{\"cid\":\"c1\"}".getBytes(), flags) + ".sig");
        ZtsaPreferences.setSwgCookie(null);
        ZtsaPreferences.setSwgFqdnServer(swg.url());
        ZtsaPreferences.setSwgToken("secret-1");
        ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Tun2HttpVpnService.class), new SwgProxyLoader());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.withIntent(new Intent("stop")).startCommand(0, 2);
        }
        SwgAgent.unbindService(app, "test");
        ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
        ConfigUtils.setZtnaHost(ztnaHost);
        swg.close();
        healthy.close();
        other.close();
    }

    @Test
    public void onlyAnUpstreamAnsweringTheHealthCheckWith400IsChained() throws Exception {
        startGateway();
        String healthyKey = "localhost:" + healthy.port();
        String otherKey = "localhost:" + other.port();
        assertTrue("both PAC upstreams are checked", waitFor(() -> ConfigUtils.getPacFileProxies().containsKey(healthyKey)
                && ConfigUtils.getPacFileProxies().containsKey(otherKey)));
        assertTrue(healthy.paths.contains("/v1/auth/health"));
        assertEquals(Boolean.TRUE, ConfigUtils.getPacFileProxies().get(healthyKey));
        assertEquals(Boolean.FALSE, ConfigUtils.getPacFileProxies().get(otherKey));

        assertEquals("healthy upstream", get(swg.url() + "/a"));
        assertEquals("origin", get(swg.url() + "/b"));
        assertFalse(other.paths.contains("/b"));
    }

    /** The heartbeat's token expiry: 401 reaches SwgCallbacks, which records it, drops the SWG token and unbinds. */
    @Test
    public void heartbeatAnswered401StopsSwgAndDropsItsToken() throws Exception {
        swg.reply("/rest/ztna_endpoint/heartbeat", 401, "{}");
        startGateway();
        assertTrue("the app side stops SWG", waitFor(() -> !SwgAgent.isBound()));
        assertEquals(401, ZtsaPreferences.getErrorCode());
        assertEquals(ZtsaStatus.STOPPED, ZtsaPreferences.getSwgStatus());
        assertNull(ZtsaPreferences.getSwgToken());
    }

    /** The cookie path: the token fetched with the web sign-in cookie authenticates the chained requests and the heartbeat, until a heartbeat renews it. */
    @Test
    public void theFetchedTokenAndTheHeartbeatsRenewalAreSentThroughTheChainedProxy() throws Exception {
        swg.reply("/agentsvc/ext/v1/agent/swg/token", 200, "{\"errMsg\":\"success\",\"data\":{\"usertoken\":\"T1\"}}");
        ZtsaPreferences.setSwgCookie("sid=1");
        ZtsaPreferences.setSwgToken(null);
        ConfigUtils.setZtnaHost(swg.url()); // as the zero-trust start sets it
        startGateway();
        assertTrue(waitFor(() -> ConfigUtils.getPacFileProxies().containsKey("localhost:" + healthy.port())));
        assertEquals("healthy upstream", get(swg.url() + "/a"));
        assertEquals("T1", healthy.lastHeaders.get("x-tm-agent-auth"));

        swg.reply("/rest/ztna_endpoint/heartbeat", 200, "{\"statusCode\":1000201,\"data\":{\"userToken\":\"T2\"}}");
        nextHeartbeat();
        assertTrue("the renewed token reaches the app", waitFor(() -> "T2".equals(ZtsaPreferences.getSwgToken())));
        swg.reply("/rest/ztna_endpoint/heartbeat", 200, "{\"statusCode\":1000200}");
        nextHeartbeat();
        assertTrue("the next heartbeat carries it", waitFor(() -> "T2".equals(swg.lastHeaders.get("x-authentication"))));
        assertEquals("healthy upstream", get(swg.url() + "/a"));
        assertEquals("T2", healthy.lastHeaders.get("x-tm-agent-auth"));
    }

    /** Runs the gateway's next scheduled heartbeat once the last one is answered. */
    private void nextHeartbeat() throws InterruptedException {
        Tun2HttpVpnService service = controller.get();
        assertTrue(waitFor(() -> service.scheduleTaskHandler.hasCallbacks(service.heartbeatTask)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigUtils.heartbeatIntervalMs));
    }

    private void startGateway() throws InterruptedException {
        SwgAgent.bindService(app); // connected, the agent starts the gateway
        assertTrue("the gateway service is started", waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null || !"start".equals(next.getAction())) return false;
            controller = Robolectric.buildService(Tun2HttpVpnService.class, next).create().startCommand(0, 1);
            return true;
        }));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    private static String get(String url) throws Exception {
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ConfigUtils.getLocalProxyPort()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(local);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            if (c.getResponseCode() != 200) {
                return String.valueOf(c.getResponseCode());
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
