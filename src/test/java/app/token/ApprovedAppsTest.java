package app.token;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppInfo;
import app.observer.SaaSAppImpl;
import app.zenderen.GlobalState;
import saasstub.StandInSaasServer;

/**
 * The approved apps the SaaS server lists reach the scanner's trusted list.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovedAppsTest {
    private StandInSaasServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        server = new StandInSaasServer();
        SaaSConst.setBaseUrl(server.baseUrl());
        new SaaSAppImpl().init();
    }

    @After
    public void tearDown() {
        server.close();
        PreferenceStore.clearAll();
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void approvedAppsReachTheScanner() throws Exception {
        server.reply(SaasNetApi.PATH_APPROVED_APPS,
                "{\"data\":[{\"package_id\":\"com.example.ok\",\"public_key_sha1\":\"ab12\",\"ver_code\":3}]}");

        SaasNetApi.requestApprovedApps(true);

        // The whitelist is a Room table, read off the main thread as the app does.
        ExecutorService io = Executors.newSingleThreadExecutor();
        long end = System.currentTimeMillis() + 20_000;
        while (io.submit(ScanManager::getApprovedApps).get().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, io.submit(ScanManager::getApprovedApps).get().size());
        io.shutdown();
    }
}
