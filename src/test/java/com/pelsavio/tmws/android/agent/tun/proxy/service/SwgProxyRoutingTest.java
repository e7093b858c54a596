package com.pelsavio.tmws.android.agent.tun.proxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.context.AppContextHolder;
import standin.ztna.HttpStandIn;

/** The local SWG proxy: per URL the PAC picks DIRECT or an upstream proxy, used only while healthy. */
@RunWith(RobolectricTestRunner.class)
public class SwgProxyRoutingTest {
    private HttpStandIn origin;
    private HttpStandIn upstream;
    private ServiceController<Tun2HttpVpnService> controller;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.application = RuntimeEnvironment.getApplication();
        AppContextHolder.initialize();
        origin = new HttpStandIn();
        upstream = new HttpStandIn();
        origin.reply("/direct", 200, "origin");
        upstream.reply("/via", 200, "upstream");
        File pac = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache.pac");
        Files.write(pac.toPath(), ("function FindProxyForURL(url, host) {"
                + " if (url.indexOf('/via') >= 0) return 'PROXY localhost:" + upstream.port() + "';"
                + " return 'DIRECT'; }").getBytes(StandardCharsets.UTF_8));
        ConfigUtils.setLocalPacFileUri(pac.toURI().toString());
        ConfigUtils.setTmHttpAuthSecret("secret-1");
        ConfigUtils.setSwgUri(origin.url()); // the scheduled PAC refresh and heartbeat get 404 here
        try (ServerSocket free = new ServerSocket(0)) {
            ConfigUtils.localProxyPort = free.getLocalPort();
        }
        controller = Robolectric.buildService(Tun2HttpVpnService.class).create();
        controller.withIntent(new Intent("start")).startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.withIntent(new Intent("stop")).startCommand(0, 2);
        origin.close();
        upstream.close();
    }

    @Test
    public void directUrlsGoToTheOriginAndProxiedOnesToAHealthyUpstream() throws Exception {
        ConfigUtils.setPacFileProxyState("localhost:" + upstream.port(), true);
        assertEquals("origin", get(origin.url() + "/direct"));
        assertFalse(upstream.paths.contains("/direct"));
        assertEquals("upstream", get(origin.url() + "/via"));
        assertFalse(origin.paths.contains("/via"));
        assertEquals("secret-1", upstream.lastHeaders.get("x-tm-agent-auth"));
        assertTrue(upstream.lastHeaders.get("x-tm-agent-encrypt-data").startsWith("$ENC$"));
    }

    @Test
    public void anUnhealthyUpstreamIsNotUsed() throws Exception {
        ConfigUtils.setPacFileProxyState("localhost:" + upstream.port(), false);
        assertEquals("502", get(origin.url() + "/via"));
        assertFalse(upstream.paths.contains("/via"));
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
