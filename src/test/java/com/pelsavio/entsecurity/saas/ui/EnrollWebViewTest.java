package com.pelsavio.entsecurity.saas.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.pelsavio.entsecurity.saas.SaaSConst;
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
import app.zenderen.GlobalState;
import agent.core.AppSettings;

/**
 * Web sign-in loads the register page of the configured portal. The portal (stand-in) refuses:
 * its deep link back carries no valid token, so the app stays unenrolled and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollWebViewTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        PreferenceStore.clearAll();
        AppPrefs.setXdrRegServer("http://127.0.0.1:9");
        SaaSConst.setBaseUrl(AppPrefs.getXdrRegServer());
        PreferenceStore.setInputEmail("user@example.com");
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
    }

    @Test
    public void loadsTheConfiguredPortalsRegisterPageAndARefusalLeavesItUnenrolled() {
        EnrollWebView screen = Robolectric.buildActivity(EnrollWebView.class).setup().get();
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:9/ui/ms/android/v1/register?device_id="));
        assertTrue(url, url.contains("&email=user@example.com"));

        assertTrue(screen.handleUrlOverride(screen.webView, "tmxdr://enroll?error=20001"));
        assertFalse(AppSettings.sLicenseManager.isValid());
        assertTrue(screen.isFinishing());
    }
}
