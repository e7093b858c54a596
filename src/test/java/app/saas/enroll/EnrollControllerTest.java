package app.saas.enroll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.entsecurity.common.ui.EnrollActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ui.EnrollWebView;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.observer.SaaSAppImpl;
import app.zenderen.GlobalState;

/**
 * The region chosen on the enroll screen picks its portal from the configured region list; Start
 * stores that portal and opens the web sign-in on it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollControllerTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        PreferenceStore.clearAll();
        new SaaSAppImpl().init();
        AppPrefs.setXdrRegions("{\"EU\":\"http://127.0.0.1:9/\",\"US\":\"http://127.0.0.1:8\"}");
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void chosenRegionsPortalOpensTheWebSignIn() {
        EnrollActivity screen = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        EnrollController controller = screen.loginHelper;
        controller.selectRegion(controller.regionNames.indexOf("EU"));
        assertEquals("http://127.0.0.1:9", SaaSConst.getBaseUrl());

        screen.emailInput.setText("user@example.com");
        controller.startEnrollment();

        assertEquals("http://127.0.0.1:9", AppPrefs.getXdrRegServer());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnrollWebView.class.getName(), started.getComponent().getClassName());
    }
}
