package com.pelsavio.tmws.android.agent.tun.proxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.api.ZtnaRepository;
import app.context.AppContextHolder;
import app.ipc.SwgRemoteServiceCallback2;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import standin.ztna.HttpStandIn;

/** The SWG binder jobs: heartbeat token renewal, HTTP status → start-failure codes, bypass-key decryption. */
@RunWith(RobolectricTestRunner.class)
public class SwgRestTest {
    private HttpStandIn swg;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.application = RuntimeEnvironment.getApplication();
        AppContextHolder.initialize();
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        swg = new HttpStandIn();
        ConfigUtils.setSwgUri(swg.url());
        ConfigUtils.setTmHttpAuthSecret("secret-1");
    }

    @After
    public void tearDown() {
        swg.close();
        RxAndroidPlugins.reset();
    }

    @Test
    public void heartbeatStoresTheNewTokenOnlyWhenTheServerIssuesOne() {
        swg.reply("/rest/ztna_endpoint/heartbeat", 200, "{\"statusCode\":1000201,\"data\":{\"userToken\":\"T2\"}}");
        new ZtnaRepository().sendSwgHeartbeat("c1", "d1").blockingFirst();
        assertEquals("T2", ConfigUtils.getTmHttpAuthSecret());
        assertEquals("secret-1", swg.lastHeaders.get("x-authentication"));

        swg.reply("/rest/ztna_endpoint/heartbeat", 200, "{\"statusCode\":1000200,\"data\":{\"userToken\":\"T3\"}}");
        new ZtnaRepository().sendSwgHeartbeat("c1", "d1").blockingFirst();
        assertEquals("T2", swg.lastHeaders.get("x-authentication"));
        assertEquals("T2", ConfigUtils.getTmHttpAuthSecret());
    }

    @Test
    public void proxySettingsHttpErrorsMapToStartFailureCodes() throws Exception {
        int[][] cases = {{425, 533}, {400, 301}, {404, 303}, {500, 302}, {418, 1318}};
        for (int[] c : cases) {
            swg.reply("/rest/ztna_endpoint/proxysettings", c[0], "{}");
            BlockingQueue<Integer> fails = new ArrayBlockingQueue<>(4);
            new SwgProxyLoader().loadAndStartWithToken("c1", "d1", swg.url(), "secret-1", callback(fails));
            Integer code = fails.poll(10, TimeUnit.SECONDS);
            assertEquals("HTTP " + c[0], Integer.valueOf(c[1]), code);
        }
        assertTrue(swg.paths.contains("/rest/ztna_endpoint/proxysettings"));
    }

    @Test
    public void bypassKeyIsDecryptedWithTheDomainDerivedKey() throws Exception {
        // key: the domain without "-", first 15 chars, zero-padded to 16 bytes; zero IV
        byte[] key = new byte[16];
        byte[] k = "acmecorpexample".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(k, 0, key, 0, k.length);
        byte[] plain = Arrays.copyOf("u1;BYPASS-7;x".getBytes(StandardCharsets.UTF_8), 32);
        String secret = crypto.CryptoUtils.encryptToHex(plain, key, new byte[16]);
        SwgProxyLoader loader = new SwgProxyLoader();
        assertEquals("BYPASS-7", loader.decryptSecret("acme-corp-example.test", secret));
        assertNull(loader.decryptSecret("acme-corp-example.test", secret.substring(2)));
        assertNotEquals("BYPASS-7", loader.decryptSecret("other-domain.test", secret));
    }

    private static SwgRemoteServiceCallback2 callback(BlockingQueue<Integer> fails) {
        return new SwgRemoteServiceCallback2.SwgRemoteServiceCallbackStub() {
            @Override public void onStartSuccess() { }
            @Override public void onStartFail(int errorCode) { fails.add(errorCode); }
            @Override public void OnError(int errorCode) { }
            @Override public void onTopBrowsersUpdate(List<String> list) { }
            @Override public void onTokenUpdate(String token) { }
            @Override public android.os.IBinder asBinder() { return this; }
        };
    }
}
