package com.pelsavio.entsecurity.common.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import net.obtedex.AppEntry;

/** The VPN apps screen lists the apps the tunnel takes: the browsers in allow mode, every other app in disallow mode. */
@RunWith(RobolectricTestRunner.class)
public class VpnAppsActivityTest {
    private Application app;
    private boolean allowMode;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        AppInfo.appContext = app;
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "filterApps": return a[1];
                        case "isAllowMode": return allowMode;
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        install("com.example.browser", 10101, true);
        install("com.example.game", 10102, false);
    }

    private void install(String pkg, int uid, boolean browser) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;

        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff00ff00));
        if (!browser) return;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("http://www.vendor.example")), ri);
    }

    private List<String> listed() throws InterruptedException {
        VpnAppsActivity screen = Robolectric.buildActivity(VpnAppsActivity.class).setup().get();
        for (int i = 0; i < 100 && screen.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getAdapter().items.stream().map(e -> ((AppEntry) e).packageName).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        // The app's own policy again (as XdrApp installs it) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void listsTheBrowsersInAllowModeAndTheOtherAppsInDisallowMode() throws InterruptedException {
        allowMode = true;
        List<String> allowed = listed();
        assertTrue(allowed.contains("com.example.browser"));
        assertFalse(allowed.contains("com.example.game"));

        allowMode = false;
        List<String> disallowed = listed();
        assertTrue(disallowed.contains("com.example.game"));
        assertFalse(disallowed.contains("com.example.browser"));
    }
}
