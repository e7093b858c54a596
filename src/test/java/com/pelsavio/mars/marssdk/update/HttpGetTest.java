package com.pelsavio.mars.marssdk.update;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's GET: proxy credentials and the authorization travel with every request it makes, and a
 * body cut short by a timeout is asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGetTest {

    private HttpServer server;

    private String start(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void anHttpProxyGetsTheUsersBasicCredentials() throws IOException {
        String proxy = start(exchange -> answer(exchange, 200,
                String.valueOf(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))));
        HttpResponse reply = HttpGet.httpGet("http://pattern.test/p", "http://" + proxy, "user", "pass",
                3000, 1, 0, null, "");
        assertEquals("Basic dXNlcjpwYXNz", new String(reply.content, StandardCharsets.UTF_8));
    }

    @Test
    public void aBodyThatStallsPastTheTimeoutIsFetchedAgain() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        String host = start(exchange -> {
            if (requests.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(200, 10);
                exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(3500);
                } catch (InterruptedException ignored) {
                }
                exchange.close();
                return;
            }
            answer(exchange, 200, "helloworld");
        });
        HttpResponse reply = HttpGet.httpGet("http://" + host + "/p", "", "", "", 3000, 3, 0, null, "");
        assertEquals(2, requests.get());
        assertEquals("helloworld", new String(reply.content, StandardCharsets.UTF_8));
    }

    @Test
    public void theRequestRepeatedAfterATimeoutKeepsItsAuthorization() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        String host = start(exchange -> {
            if (requests.getAndIncrement() == 0) {
                try {
                    Thread.sleep(3500);
                } catch (InterruptedException ignored) {
                }
            }
            boolean authorized = "Bearer t".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            answer(exchange, authorized ? 200 : 401, authorized ? "ok" : "");
        });
        HttpResponse reply = HttpGet.httpGet("http://" + host + "/p", "", "", "", 3000, 3, 0, null, "Bearer t");
        assertEquals(2, requests.get());
        assertEquals(200, reply.responseCode);
    }
}
