package com.pelsavio.pacproxy.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Looper;

import com.pelsavio.pacproxy.IProxyManager;
import com.pelsavio.pacproxy.TrendProxyManager;
import com.sun.net.httpserver.HttpServer;

import net.ixletra.callbacks.ProxyResolver;
import net.ixletra.callbacks.ScanResultHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local URL-check proxy: it forwards clean requests, redirects dangerous plain HTTP, steps to a free port and chains per app. */
@RunWith(RobolectricTestRunner.class)
public class TrendProxyServiceTest {
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<IProxyManager> proxies = new ArrayList<>();
    private final List<String> checkedUrls = new ArrayList<>();
    private String origin;
    private String blockedHost = "";

    private HttpServer server(String name) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (name + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        origin = "http://127.0.0.1:" + server("origin").getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        for (IProxyManager proxy : proxies) proxy.stop();
        for (HttpServer server : servers) server.stop(0);
    }

    private IProxyManager startProxy(ProxyResolver routes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrendProxyManager.Companion.getInstance().setStateListener(new ScanResultHandler() {
            public boolean check(int uid, String domain) { return domain.equals(blockedHost); }

            public String resolveName(int uid, String url) {
                checkedUrls.add(uid + " " + url);
                return url.contains("/malware") ? "http://blockpage.test/?url=malware" : null;
            }
        }).setEventListener(routes);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UrlCheckService.class),
                Robolectric.buildService(UrlCheckService.class).create().get().onBind(new Intent()));
        TrendProxyService service = Robolectric.buildService(TrendProxyService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        IProxyManager proxy = IProxyManager.ProxyManagerStub.asInterface(service.onBind(new Intent()));
        assertTrue(proxy.start());
        proxies.add(proxy);
        return proxy;
    }

    /** One request on its own connection (one app), as the proxy sees it from a client. */
    private static String get(IProxyManager proxy, String url, int uid) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", proxy.getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + new URL(url).getAuthority()
                    + "\r\nTrend-Uid: " + uid + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
            String code = head.toString().split(" ")[1];
            int length = 0;
            for (String header : head.toString().split("\r\n")) {
                if (header.regionMatches(true, 0, "Location:", 0, 9) && code.equals("302")) return "302 " + header.substring(9).trim();
                if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) length = Integer.parseInt(header.substring(15).trim());
            }
            byte[] body = new byte[length];
            in.readFully(body);
            return code + " " + new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final ProxyResolver NO_ROUTES = new ProxyResolver() {
        public ProxyInfo resolveProxy(int uid, String name) { return null; }
        public Map<Object, Object> getHeaders() { return null; }
    };

    @Test
    public void cleanRequestIsForwardedAndDangerousHttpIsRedirectedToTheBlockPage() throws Exception {
        IProxyManager proxy = startProxy(NO_ROUTES);

        assertEquals("200 origin /clean", get(proxy, origin + "/clean", 10101));
        assertEquals("302 http://blockpage.test/?url=malware", get(proxy, origin + "/malware", 10101));
        assertTrue(checkedUrls.toString(), checkedUrls.contains("10101 " + origin + "/malware"));
    }

    private static String connect(IProxyManager proxy, String hostPort) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", proxy.getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort
                    + "\r\nTrend-Uid: 10101\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] buf = new byte[12];
            int n = socket.getInputStream().read(buf);
            return n <= 0 ? "closed" : new String(buf, 0, n, StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void httpsTunnelToADangerousHostIsCut() throws Exception {
        String good = "127.0.0.1:" + server("good").getAddress().getPort();
        blockedHost = "127.0.0.1:" + server("bad").getAddress().getPort();
        IProxyManager proxy = startProxy(NO_ROUTES);

        assertEquals("HTTP/1.1 200", connect(proxy, good));
        assertEquals("closed", connect(proxy, blockedHost));
    }

    @Test
    public void busyPortStepsToTheNextOne() throws Exception {
        try (ServerSocket busy = new ServerSocket()) {
            try {
                busy.bind(new InetSocketAddress("127.0.0.1", 8090));
            } catch (java.net.BindException takenAlready) {
                // another proxy of this run holds it: busy all the same
            }
            IProxyManager proxy = startProxy(NO_ROUTES);
            assertEquals(8091, proxy.getPort());
            assertEquals("200 origin /a", get(proxy, origin + "/a", 10101));
        }
    }

    @Test
    public void appTheProviderRoutesGoesThroughItsUpstreamOthersGoDirect() throws Exception {
        int upstreamPort = server("upstream").getAddress().getPort();
        IProxyManager proxy = startProxy(new ProxyResolver() {
            public ProxyInfo resolveProxy(int uid, String name) {
                return uid == 10101 ? ProxyInfo.buildDirectProxy("127.0.0.1", upstreamPort) : null;
            }

            public Map<Object, Object> getHeaders() { return null; }
        });

        assertEquals("200 upstream " + origin + "/page", get(proxy, origin + "/page", 10101));
        assertEquals("200 origin /page", get(proxy, origin + "/page", 10102));
    }
}
