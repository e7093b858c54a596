package com.pelsavio.entsecurity.common.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanCallbackImpl;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import agent.core.AppSettings;
import app.scan2.AppPrivacyInfo;
import model.PolicyConfig;

/**
 * A real-time threat reported to the app's scan callback opens the alert naming the app; its
 * remove button asks the system to uninstall that app.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeAlertTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a policy with malware scanning on
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.listed";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "com.example.listed";
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    @After
    public void tearDown() {
        AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void aRealtimeThreatShowsTheAlertAndItsRemoveButtonUninstallsTheApp() throws Exception {
        AppPrivacyInfo info = new AppPrivacyInfo();
        info.pkgName = "com.example.listed";
        info.appName = "Listed App";
        info.virusName = "AndroidOS_Sample.A,Threat";
        new ScanCallbackImpl(app).onThreatFoundByRealtimeScan(info, false, "Threat", "7");

        Intent alert = null;
        long deadline = System.currentTimeMillis() + 10_000;
        while (alert == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            alert = shadowOf(app).getNextStartedActivity();
            if (alert == null) Thread.sleep(20);
        }
        assertNotNull("no alert shown", alert);
        assertEquals(RealtimeAlert.class.getName(), alert.getComponent().getClassName());

        RealtimeAlert screen = Robolectric.buildActivity(RealtimeAlert.class, alert).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("Listed App", ((TextView) screen.findViewById(R.id.tv_app_name)).getText().toString());

        screen.findViewById(R.id.btn_realtime_remove).performClick();
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.listed", uninstall.getDataString());
    }
}
