package com.pelsavio.entsecurity.common.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.permission.SystemActionActivity;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.core.AppSettings;
import app.evdevan.WtpPreferences;

/** The Web guard tab as the app opens it: the apps it covers, the VPN switch's state, the accessibility switch, the history. */
@RunWith(RobolectricTestRunner.class)
public class WtpTabTest {

    @Before
    public void appAgent() {
        // The app's own agent and policy (earlier tests in the JVM may have installed their own).
        AppSettings.sUnifiedAgent.init();
    }

    private static void installBrowser(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                        .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("http://www.vendor.example")), ri);
    }

    @Test
    public void tabListsCoveredBrowsersAndItsSwitchAsksForAccessibility() {
        installBrowser("com.android.chrome");
        WtpPreferences.setWrsStatus(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("EXTRA_NAV_ID", R.id.navigation_wtp)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        WtpFragment tab = (WtpFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();

        assertTrue(tab.appList.toString(), tab.appList.contains("com.android.chrome"));
        assertTrue(tab.vpnSwitch.isEnabled());

        // Accessibility is off: the switch stores the wish and sends the user to turn the service on.
        SwitchCompat a11y = main.findViewById(R.id.switcher_a11y);
        a11y.performClick();
        assertTrue(WtpPreferences.isWrsEnabled());
        assertFalse(a11y.isChecked());
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemActionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(305, asked.getIntExtra("ACTION_TYPE", 0));

        main.findViewById(R.id.img_wtp_history).performClick();
        assertEquals(WtpHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
