// Stand-in for the SWG/ZTNA REST hosts and for an upstream SWG proxy (tests only): plain HTTP on 127.0.0.1, one canned status and body per path, each request's path and headers recorded.
package standin.ztna;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpStandIn implements AutoCloseable {
    /** path → {status, body}; a path not listed answers 404. */
    public final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /** Paths as received (for a proxy: the path of the absolute request URI). */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HttpStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = URI.create(exchange.getRequestURI().toString()).getPath();
            paths.add(path);
            lastHeaders.clear();
            exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
            Object[] reply = replies.getOrDefault(path, new Object[]{404, ""});
            byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public void reply(String path, int status, String body) {
        replies.put(path, new Object[]{status, body});
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
