package com.pelsavio.entsecurity.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.simplekv.StorageType;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.core.AppSettings;
import app.core.AppPrefs;
import app.dalvavan.DalvavanAppImpl;
import app.zenderen.GlobalState;
import kvstore.StorageConfig;
import mdmstub.StandInMdmServer;

/**
 * DALVAVAN email login: the request goes to the configured portal; the stand-in login server
 * refuses the licence, the enroll screen shows the refusal and the device stays unenrolled.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollRefusalTest {
    private StandInMdmServer login;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        PreferenceStore.clearAll();
        DalvavanServer.instance = null;
        PreferenceStore.setProductCode(Const.ProductCode.DALVAVAN.name());
        new DalvavanAppImpl().init();
        login = new StandInMdmServer();
        for (int i = 0; i < 4; i++) { // the screen retries the login on opening, then on Start
            login.answer(200, "{\"code\":20001,\"message\":\"licence refused\",\"data\":null}");
        }
        AppPrefs.setXdrRegServer(login.url("/"));
    }

    @After
    public void tearDown() {
        login.close();
        WFConfigStorage.TMMS_MESSAGE.reset();
        PreferenceStore.clearAll();
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void refusedLoginIsShownOnTheEnrollScreen() throws Exception {
        EnrollActivity screen = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        assertTrue(login.next().uri.endsWith("/ui/ms/wf/auth"));
        screen.emailInput.setText("user@example.com");
        screen.startButton.performClick();

        assertTrue(login.next().uri.endsWith("/ui/ms/wf/auth"));
        long end = System.currentTimeMillis() + 20_000;
        while (!screen.errorView.getText().toString().contains("licence refused") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, screen.errorView.getVisibility());
        assertTrue(screen.errorView.getText().toString(), screen.errorView.getText().toString().contains("licence refused"));
        assertFalse(AppSettings.sLicenseManager.isValid());
    }
}
