package com.pelsavio.entsecurity.saas.ztsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.pelsavio.tmws.android.agent.tun.proxy.service.SwgProxyLoader;
import com.pelsavio.tmws.android.agent.tun.proxy.service.Tun2HttpVpnService;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppInfo;
import app.zenderen.GlobalState;

/** The SWG agent binds the gateway service; a temporary-bypass key opens the bypass until the expiry it carries, sealed with the company's key. */
@RunWith(RobolectricTestRunner.class)
public class SwgAgentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        // the active token names the company ("cid"); the gateway derives the key from it
        PreferenceStore.setToken(b64("{\"alg\":\"none\"}") + "." + b64("{\"cid\":\"acme-corp-example\"}") + ".sig");
        ZtsaPreferences.setSwgCookie(null);
        ZtsaPreferences.setSwgToken(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Tun2HttpVpnService.class), new SwgProxyLoader());
    }

    @After
    public void tearDown() {
        SwgAgent.unbindService(app, "test");
    }

    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String bypassKey(long expirySeconds) throws Exception {
        return bypassKey("acmecorpexample", expirySeconds);
    }

    private static String bypassKey(String company, long expirySeconds) throws Exception {
        byte[] key = Arrays.copyOf(company.getBytes(StandardCharsets.UTF_8), 16);
        byte[] plain = Arrays.copyOf(("u1;" + expirySeconds + ";x").getBytes(StandardCharsets.UTF_8), 32);
        return crypto.CryptoUtils.encryptToHex(plain, key, new byte[16]);
    }

    @Test
    public void bypassKeyHoldsUntilItsExpiry() throws Exception {
        SwgAgent.bindService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SwgAgent.isBound());

        long future = System.currentTimeMillis() / 1000 + 600;
        assertTrue(SwgAgent.checkTempBypass(bypassKey(future)));
        assertEquals(future, ZtsaPreferences.getSwgBypassExpTime());

        assertFalse(SwgAgent.checkTempBypass(bypassKey(System.currentTimeMillis() / 1000 - 60)));
        assertFalse("a key sealed for another company", SwgAgent.checkTempBypass(bypassKey("othercorpexampl", future)));
    }
}
