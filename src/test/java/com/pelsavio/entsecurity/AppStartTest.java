package com.pelsavio.entsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavio.entsecurity.common.permission.PermissionListActivity;
import com.pelsavio.entsecurity.common.ui.EnrollActivity;
import com.pelsavio.entsecurity.common.ui.EulaActivity;
import com.pelsavio.entsecurity.common.ui.SplashActivity;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start as Android runs it: XdrApp from the manifest, then the launcher's SplashActivity,
 * which moves on to the EULA, the enrollment or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static String splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("Splash started nothing", next);
        return next.getComponent().getClassName();
    }

    @Before
    public void freshInstall() {
        // The stores are process-wide, so each test starts from a fresh install's values.
        Enrolled.unenroll();
        // A device has its shared storage (Robolectric starts with none, which the Security tab's
        // storage-permission check can't read).
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void freshInstallStartsXdrAppAndShowsTheEula() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XdrApp);
        assertEquals(EulaActivity.class.getName(), splashTarget());
    }

    @Test
    public void acceptingTheEulaOpensEnrollment() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        ViewGroup content = eula.findViewById(android.R.id.content);
        findButton(content, eula.getString(R.string.continue2)).performClick();
        assertEquals(EnrollActivity.class.getName(),
                shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        // The next start goes straight to enrollment.
        assertEquals(EnrollActivity.class.getName(), splashTarget());
    }

    @Test
    public void aSplashLeftAndResumedWithinItsFirstDelayStartsTheNextScreenOnce() {
        SplashActivity.sFirstRun = true;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(EulaActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void theManagedSetupWaitsForThePermissionListAfterAnEarlierSplash() {
        SplashActivity.sFirstRun = true;
        Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity setup = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra(
                "com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION", true)).setup().get();
        assertFalse(setup.isFinishing());
        assertEquals(PermissionListActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void enrolledDeviceOpensTheMainScreenWithItsTabs() {
        // The enrollment is given the way registration stores it: the EULA accepted and the
        // server's token (valid for an hour).
        Enrolled.enroll(true);
        assertEquals(MainActivity.class.getName(), splashTarget());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.navigation_security));
        assertNotNull(nav.getMenu().findItem(R.id.navigation_settings));
        // Each of the four tabs inflates (the policy shows Web guard or Secure access in the bar).
        NavController tabs = Navigation.findNavController(main, R.id.nav_host_fragment);
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        for (int tab : new int[]{R.id.navigation_security, R.id.navigation_wtp,
                R.id.navigation_secure_access, R.id.navigation_settings}) {
            tabs.navigate(tab);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab, tabs.getCurrentDestination().getId());
            assertNotNull(host.getChildFragmentManager().getPrimaryNavigationFragment().getView());
        }
    }
}
