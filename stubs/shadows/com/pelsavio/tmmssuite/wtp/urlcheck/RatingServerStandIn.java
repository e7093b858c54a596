// Stand-in for the URL rating server: answers GET /rate?host=... on 127.0.0.1 with the JSON rating set for that host (404 for others), and counts the queries.
package com.pelsavio.tmmssuite.wtp.urlcheck;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RatingServerStandIn {
    private final Map<String, String> ratings = new ConcurrentHashMap<>();
    public final AtomicInteger queries = new AtomicInteger();
    private HttpServer server;

    public RatingServerStandIn rate(String host, int type, int score, int risk, int wildcard, long ttl) {
        ratings.put(host, "{\"type\":" + type + ",\"score\":" + score + ",\"risk\":" + risk
                + ",\"wildcard\":" + wildcard + ",\"ttl\":" + ttl + "}");
        return this;
    }

    public RatingServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rate", exchange -> {
            queries.incrementAndGet();
            String host = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("host=")) {
                    host = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            String body = ratings.get(host);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
