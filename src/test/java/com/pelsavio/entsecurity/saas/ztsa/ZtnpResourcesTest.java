package com.pelsavio.entsecurity.saas.ztsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.about.AppInfo;
import app.zenderen.GlobalState;
import standin.ztna.HttpStandIn;

/** Corporate resources: the screen lists the private apps the ZTNP server gives for the stored token; no token, no request. */
@RunWith(RobolectricTestRunner.class)
public class ZtnpResourcesTest {
    private HttpStandIn ztnp;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        ztnp = new HttpStandIn();
        ztnp.reply("/agentsvc/ext/v1/agent/applist", 200,
                "{\"apps\":[{\"id\":\"wiki\",\"name\":\"Wiki\",\"description\":\"intranet\"}]}");
        ZtsaPreferences.setZtnpFqdnServer(ztnp.url());
        ZtsaPreferences.setZtnpResources(null);
    }

    @After
    public void tearDown() {
        ztnp.close();
    }

    @Test
    public void screenListsTheServersAppsForTheStoredToken() throws Exception {
        ZtsaPreferences.setZtnpToken("tok-1");
        ActivityController<ZtnpResourcesActivity> c = Robolectric.buildActivity(ZtnpResourcesActivity.class).setup();
        ZtnpResourcesActivity screen = c.get();
        for (int i = 0; i < 100 && screen.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, screen.getAdapter().getItemCount());
        assertEquals("Wiki", screen.getAdapter().items.get(0).name);
        assertEquals("intranet", screen.getAdapter().items.get(0).description);
    }

    @Test
    public void withoutTokenNothingIsRequested() {
        ZtsaPreferences.setZtnpToken(null);
        assertFalse(ZtnpResourceUpdater.updateAppList());
        assertTrue(ztnp.paths.isEmpty());
    }
}
