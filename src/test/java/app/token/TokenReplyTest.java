package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.observer.SaaSAppImpl;
import app.zenderen.GlobalState;
import saasstub.StandInSaasServer;

/**
 * A token reply (through the handlers SaaSAppImpl installs) stores the new token and asks again for
 * the policy and approved apps; only an MDM register reply also stores the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenReplyTest {
    private StandInSaasServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        server = new StandInSaasServer();
        SaaSConst.setBaseUrl(server.baseUrl());
        PreferenceStore.setToken("old");
        PreferenceStore.setMdmDeviceId("");
        new SaaSAppImpl().init();
    }

    @After
    public void tearDown() {
        server.close();
        PreferenceStore.clearAll();
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    /** The paths of the stand-in's requests, taken until the expected ones have all come (each within 20 s). */
    private Set<String> awaitPaths(String... expected) throws InterruptedException {
        Set<String> paths = new HashSet<>();
        StandInSaasServer.Request r;
        while (!paths.containsAll(Arrays.asList(expected)) && (r = server.requests.poll(20, TimeUnit.SECONDS)) != null) {
            paths.add(r.path);
        }
        return paths;
    }

    @Test
    public void mdmRegisterReplyStoresTokenAndDeviceId() throws Exception {
        server.reply(AppPrefs.getMdmRegisterPath(), "{\"token\":\"new-mdm\",\"device_id\":\"dev-7\"}");

        SaasNetApi.registerMdm("init-token");

        Set<String> paths = awaitPaths(SaasNetApi.PATH_POLICY, SaasNetApi.PATH_APPROVED_APPS);
        assertTrue(paths.contains(SaasNetApi.PATH_POLICY));
        assertTrue(paths.contains(SaasNetApi.PATH_APPROVED_APPS));
        assertEquals("new-mdm", AppPrefs.getToken());
        assertEquals("dev-7", PreferenceStore.getMdmDeviceId());
    }

    @Test
    public void refreshReplyStoresTokenOnly() throws Exception {
        server.reply(SaasNetApi.PATH_REFRESH_TOKEN, "{\"token\":\"new-ref\",\"device_id\":\"dev-8\"}");

        SaasNetApi.refreshToken();

        Set<String> paths = awaitPaths(SaasNetApi.PATH_POLICY);
        assertTrue(paths.contains(SaasNetApi.PATH_POLICY));
        assertEquals("new-ref", AppPrefs.getToken());
        assertEquals("", PreferenceStore.getMdmDeviceId());
    }

    @Test
    public void replyWithoutATokenKeepsTheStoredOne() throws Exception {
        server.reply(SaasNetApi.PATH_REFRESH_TOKEN, "{}");

        SaasNetApi.refreshToken();

        assertTrue(awaitPaths(SaasNetApi.PATH_POLICY).contains(SaasNetApi.PATH_POLICY));
        assertEquals("old", AppPrefs.getToken());
    }
}
