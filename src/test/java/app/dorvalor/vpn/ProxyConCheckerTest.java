package app.dorvalor.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.evdevan.WtpPreferences;
import app.wtp.WtpSdk;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import wtpcore.Listener;

/** The VPN's HTTPS check: a connection of a protected app to a dangerous domain is cut; other apps and clean domains pass. */
@RunWith(RobolectricTestRunner.class)
public class ProxyConCheckerTest {
    private static final int BROWSER_UID = 10101;
    private RatingServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        AppInfo.appContext = app;
        MMKV.initialize(app);
        // a policy with telemetry off
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        server = new RatingServerStandIn().start();
        final String serverUrl = server.url();
        WtpSdk.INSTANCE.withListener(new Listener() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getServer(boolean use4Browser) { return serverUrl; }
        }).init(app);
        WtpPreferences.setWrsStatus(true);
        WtpPreferences.setWrsLevel(1);
        WtpPreferences.prefs.encode(WtpPreferences.KEY_PC_STATUS, false);
        VpnUtil.uidPackageCache.put(BROWSER_UID, "com.example.browser");
        VpnUtil.uidPackageCache.put(10102, "com.example.game");
        VpnUtil.supportedApps = Collections.singleton("com.example.browser");
    }

    @After
    public void tearDown() {
        server.stop();
        AppSettings.sUnifiedAgent.init(); // the app's own policy again for the tests that follow
    }

    @Test
    public void dangerousHttpsDomainOfAProtectedAppIsCut() {
        server.rate("bad.test", 0x4F, 20, 2, 0, 3600000);
        ProxyConChecker checker = new ProxyConChecker();

        assertTrue(checker.check(BROWSER_UID, "bad.test:443"));
        assertFalse("an app outside the VPN list is not checked", checker.check(10102, "bad.test:443"));
        assertFalse(checker.check(BROWSER_UID, "good.test:443"));
    }
}
