package com.pelsavio.entsecurity.saas.ztsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppInfo;
import app.evdevan.WtpPreferences;
import app.token.SaasNetApi;
import app.token2.ListenerFactory;
import app.zenderen.GlobalState;
import saasstub.StandInSaasServer;

/** The ZTSA config from the server turns the gateways on/off and stores their addresses; a signed-in user without an SWG token then gets one. */
@RunWith(RobolectricTestRunner.class)
public class ZtsaConfigListenerTest {
    private StandInSaasServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        server = new StandInSaasServer();
        SaaSConst.setBaseUrl(server.baseUrl() + "/");
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Enabled);
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto; // the mode is read once per process: read it again
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
        PreferenceStore.setToken("tok-1");
        PreferenceStore.setEmail("user@acme.test");
        ZtsaPreferences.setSwgToken(null);
        WtpPreferences.setVpnStatus(false);
        // as the SaaS product registers them
        SaasNetApi.register(SaasNetApi.PATH_ZTSA_STATUS, ListenerFactory.createTokenCallback());
        SaasNetApi.register(SaasNetApi.PATH_SWG_TOKEN, ListenerFactory.createTokenUpdateCallback());
    }

    @After
    public void tearDown() {
        server.close();
        // later tests in this JVM start outside ZTSA mode
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Disabled);
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto;
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
        ZtsaPreferences.setSwgAvailable(false);
        ZtsaPreferences.setZtnaAvailable(false);
        PreferenceStore.clearAll(); // and without this test's token and email
    }

    @Test
    public void configEnablesSwgStoresItsAddressAndFetchesTheToken() throws Exception {
        server.reply("ztsastatus", "{\"ztna_available\":false,\"swg_available\":true,\"ztna_url\":\"\",\"swg_url\":\"https://swg.acme.test\"}");
        server.reply("swgtoken", "{\"token\":\"swg-T1\"}");

        SaasNetApi.requestZtsaStatus(true);

        assertEquals("ztsastatus", server.requests.poll(20, TimeUnit.SECONDS).path);
        assertEquals("swgtoken", server.requests.poll(20, TimeUnit.SECONDS).path);
        for (int i = 0; i < 100 && !"swg-T1".equals(ZtsaPreferences.getSwgToken()); i++) Thread.sleep(30);
        assertEquals("swg-T1", ZtsaPreferences.getSwgToken());
        assertTrue(ZtsaHelper.isSwgEnabled());
        assertFalse(ZtsaHelper.isZtnaEnabled());
        assertEquals("https://swg.acme.test", ZtsaPreferences.getSwgFqdnServer());
    }
}
