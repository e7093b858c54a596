package app.wifi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.pelsavio.tmmssuite.wifisecurity.WifiCheckManager;
import com.pelsavio.tmmssuite.wifisecurity.internel.service.WifiCheckService;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;
import java.time.Duration;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import wifirecord.WifiStateHolder;

/** A network change starts a Wi-Fi check only with the feature on, and at most once per 10 s. */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckThrottleTest {
    private boolean wifiCheckEnabled;
    private Application app;

    /** Puts back the app's own agent, licence and policy (as XdrApp installs them) for the tests that follow. */
    @After
    public void restoreAppAgent() {
        AppSettings.sUnifiedAgent.init();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        AppSettings.setSPolicyConfig((PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class},
                (p, m, a) -> m.getName().equals("isWifiCheckEnabled") ? wifiCheckEnabled : null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiCheckThrottle.resetScanTime();
        // The device has been up for more than one window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void checkStartsWhenEnabledAndNotAgainWithinTenSeconds() {
        wifiCheckEnabled = false;
        WifiCheckThrottle.requestWifiCheck();
        assertNull(nextStartedService());

        wifiCheckEnabled = true;
        WifiCheckThrottle.requestWifiCheck();
        Intent started = nextStartedService();
        assertNotNull(started);
        assertEquals(WifiCheckService.class.getName(), started.getComponent().getClassName());
        assertTrue(((WifiStateHolder) WifiCheckManager.getWifiStateHolder()).getArpCheckPending());

        WifiCheckThrottle.requestWifiCheck();
        assertNull(nextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        WifiCheckThrottle.requestWifiCheck();
        assertNotNull(nextStartedService());
    }
}
