package lanvelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsavio.android.base.bus.TmBus2;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.event.DetectionEvent;
import app.wifi.WifiCheckPrefs;
import kotlin.Unit;
import kotlinx.coroutines.Job;

/**
 * SSL strip: the check page's links arrive as plain http when someone strips TLS on the way.
 * The page comes from a stand-in on 127.0.0.1 that the setting points at.
 * Its steps travel over the app-wide TmBus2, which an earlier test can leave holding (see
 * MarsScannerTest), so this class runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "lanvelio.LanveLioCheckerTest")
public class LanveLioCheckerTest {
    private HttpServer server;
    private volatile String page;
    private Job job;
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        WifiCheckPrefs.store.encode("wifi_check_ssl_strip_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/check.html");
        job = TmBus2.createJob();
        TmBus2.getInstance().subscribe(job, DetectionEvent.class, event -> {
            if (event.getType().equals("ssl_strip_result")) {
                results.add(event.getValue());
            }
            return Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        TmBus2.cancelJob(job);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String check(String html, boolean trustedAp) throws InterruptedException {
        page = html;
        results.clear();
        LanveLioChecker.checkLanveLioAsync(RuntimeEnvironment.getApplication(), trustedAp);
        long end = System.currentTimeMillis() + 20_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return results.get(0);
    }

    @Test
    public void plainHttpLinksMeanSslStripUnlessTheApIsTrusted() throws Exception {
        String secure = "<a href=\"https://a.example/\">a</a><a href=\"https://b.example/\">b</a>";
        String stripped = "<a href=\"https://a.example/\">a</a><a href=\"http://b.example/\">b</a>";
        assertEquals("wifi_safe", check(secure, false));
        assertEquals("wifi_unsafe", check(stripped, false));
        assertEquals("wifi_safe", check(stripped, true));
    }
}
