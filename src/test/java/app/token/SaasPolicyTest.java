package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.zenderen.GlobalState;
import saasstub.StandInSaasServer;

/** The policy the SaaS server sends is applied: its flags answer, it is kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class SaasPolicyTest {
    private StandInSaasServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        server = new StandInSaasServer();
        SaaSConst.setBaseUrl(server.baseUrl() + "/");
        PreferenceStore.setToken("tok-1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void policyFromServerTurnsWebGuardOnAndIsKept() throws Exception {
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"web_guard\":false}"));
        server.reply("policy", "{\"web_guard\":true,\"malware_scan\":false,\"wtp_level\":2}");

        SaasNetApi.requestPolicy(true);

        StandInSaasServer.Request request = server.requests.poll(20, TimeUnit.SECONDS);
        assertEquals("policy", request.path);
        assertEquals("Bearer tok-1", request.authorization);
        long end = System.currentTimeMillis() + 20_000;
        while (!ProtectionState.getInstance().isSecureBrowsingEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ProtectionState.getInstance().isSecureBrowsingEnabled());
        assertFalse(ProtectionState.getInstance().flag("malware_scan"));
        assertEquals(2, ProtectionState.getInstance().level("wtp_level"));
        assertEquals(2, new JSONObject(AppPrefs.getLastPolicy()).getInt("wtp_level"));
    }

    @Test
    public void failedPolicyRequestKeepsTheAppliedPolicy() throws Exception {
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"web_guard\":true}"));
        // no reply set: the server answers 404

        SaasNetApi.requestPolicy(true);

        server.requests.poll(20, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertTrue(ProtectionState.getInstance().isSecureBrowsingEnabled());
    }
}
