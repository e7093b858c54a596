// Stand-in for the device-management server (check-in and command URLs): a JDK HTTP server on 127.0.0.1 that records each request and answers from a queue; it also serves a fixed help page at /help.
package mdmstub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInMdmServer implements AutoCloseable {
    public static class Request {
        public final String method, uri, contentType, body;

        Request(String method, String uri, String contentType, String body) {
            this.method = method;
            this.uri = uri;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static class Answer {
        final int status;
        final String body;
        final Map<String, String> headers;

        public Answer(int status, String body, Map<String, String> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final ConcurrentLinkedQueue<Answer> answers = new ConcurrentLinkedQueue<>();
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public StandInMdmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(buf);
            }
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), buf.toString(StandardCharsets.UTF_8)));
            Answer a = answers.poll();
            if (a == null)
                a = new Answer(200, "", Map.of());
            a.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            byte[] body = a.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(a.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/help", exchange -> {
            byte[] page = "<html><head><title>Help</title></head><body><h1>Help</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(int status, String body) {
        answers.add(new Answer(status, body, Map.of()));
    }

    public void answer(int status, String body, Map<String, String> headers) {
        answers.add(new Answer(status, body, headers));
    }

    public Request next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
