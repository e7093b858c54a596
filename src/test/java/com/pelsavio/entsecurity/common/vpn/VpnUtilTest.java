package com.pelsavio.entsecurity.common.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.pelsavio.entsecurity.Services;
import com.pelsavio.pacproxy.services.TrendProxyService;
import com.pelsavio.pacproxy.services.UrlCheckService;
import com.pelsavio.trendvpn.core.ContentShieldService;
import com.pelsavio.trendvpn.core.VpnUrlChecker;
import com.pelsavio.trendvpn.shadows.ShadowVpnServiceBuilder;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import net.obtedex.VpnProxyManager;
import com.tencent.mmkv.MMKV;

/** The VPN control: an always-on start reaches ON with the apps the settings give; a start that never comes up falls back to OFF. */
@RunWith(RobolectricTestRunner.class)
public class VpnUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        AppInfo.appContext = app;
        // the policy allows the given apps in allow mode
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "filterApps": return a[1];
                        case "isAllowMode": return true;
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        Services.dropProxyBinding(app); // none left by an earlier test
    }

    @After
    public void tearDown() {
        VpnProxyManager.INSTANCE.stopProxy();
        // The app's own policy again (as XdrApp installs it) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    private void installBrowser(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("http://www.vendor.example"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, ri);
    }

    @Test
    public void alwaysOnStartReachesOnWithTheBrowsersLessTheExcludedApps() throws InterruptedException {
        installBrowser("com.example.browser", 10101);
        installBrowser("com.tencent.mm", 10102);
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        VpnUtil.observeVpnStatus(app);

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UrlCheckService.class),
                Robolectric.buildService(UrlCheckService.class).create().get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrendProxyService.class),
                Robolectric.buildService(TrendProxyService.class).create().get().onBind(new Intent()));

        VpnUtil.startAlwaysOnVpn(app);
        assertEquals(VpnUtil.VpnState.STARTING, VpnUtil.getState());

        // the local proxy comes up first, then the tunnel is asked for
        Intent started = null;
        for (int i = 0; i < 400 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) Thread.sleep(50);
            else if (ContentShieldService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        IBinder checker = Robolectric.buildService(VpnUrlChecker.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnUrlChecker.class), checker);
        Robolectric.buildService(ContentShieldService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VpnUtil.VpnState.ON, VpnUtil.getState());
        assertTrue(VpnUtil.isTmVpnRunning());
        assertTrue(ShadowVpnServiceBuilder.allowedApps.contains("com.example.browser"));
        assertFalse("an excluded app stays out of the tunnel", ShadowVpnServiceBuilder.allowedApps.contains("com.tencent.mm"));
    }

    @Test
    public void aStartThatNeverComesUpFallsBackToOffAfterTenSeconds() throws InterruptedException {
        VpnUtil.setState(app, VpnUtil.VpnState.STARTING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(VpnUtil.VpnState.STARTING, VpnUtil.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the fall-back runs on a background thread
        for (int i = 0; i < 50 && VpnUtil.getState() != VpnUtil.VpnState.OFF; i++) Thread.sleep(20);
        assertEquals(VpnUtil.VpnState.OFF, VpnUtil.getState());
    }
}
