package com.pelsavio.tmmssuite.wtp.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.pelsavio.entsecurity.XdrApp;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import agent.core.AppSettings;
import app.config2.BaseConfig;
import app.evdevan.WtpPreferences;
import app.observer.MxdrServerConfig;
import entity.HistoryEntry;
import saasstub.StandInSaasServer;

/**
 * A URL in a browser's URL bar reaches the app's accessibility service (TmA11yService with the
 * plug-ins XdrApp registers), is rated by the stand-in server and, rated dangerous, is written to
 * the history and answered with the block page in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserAccessibilityTest {
    private RatingServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new RatingServerStandIn().start();
        Enrolled.enroll(true);
        WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER, server.url());
        WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER_BROWSER, server.url());
        WtpPreferences.setWrsStatus(true);
        WtpPreferences.setWrsLevel(1);
        WtpPreferences.prefs.encode(WtpPreferences.KEY_PC_STATUS, false);
        // The agent's start (as MainService runs it) registers the observer that answers block events;
        // the agent of an earlier test in this JVM holds that test's context, so this process's is made anew.
        AppSettings.sUnifiedAgent = null;
        XdrApp.setUnifiedAgent();
        AppSettings.sUnifiedAgent.start();
    }

    @After
    public void tearDown() {
        server.stop();
        AppSettings.sUnifiedAgent.stop();
        Enrolled.unenroll();
    }

    private static boolean recorded(LiveData<List<HistoryEntry>> history, String url) {
        if (history.getValue() != null) {
            for (HistoryEntry e : history.getValue()) {
                if (e.getUrl().equals(url)) return true;
            }
        }
        return false;
    }

    @Test
    public void urlBarUrlRatedDangerousIsRecordedAndOpensTheBlockPage() throws Exception {
        server.rate("urlbar-phish.test", 0x4F, 20, 2, 0, 3600000);
        // The block page is served from the SaaS service the product is set to.
        StandInSaasServer saas = new StandInSaasServer();
        String savedBase = SaaSConst.getBaseUrl();
        SaaSConst.setBaseUrl(saas.baseUrl());
        LiveData<List<HistoryEntry>> history = BaseConfig.getInstance().getTracker().getEntries();
        Observer<List<HistoryEntry>> watching = entries -> { };
        history.observeForever(watching);
        ServiceController<TmA11yService> a11y = Robolectric.buildService(TmA11yService.class).create();
        TmA11yService service = a11y.get();
        service.onServiceConnected();

        // Chrome's URL bar on a secure page: the text with the scheme the padlock stands for.
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setPackageName("com.android.chrome");
        bar.setClassName("android.widget.EditText");
        bar.setText("https://urlbar-phish.test/login");
        bar.setBoundsInScreen(new Rect(0, 20, 200, 60));
        // The system hands the service sealed nodes (the plug-in's view-id lookups require it).
        AccessibilityNodeInfo.class.getMethod("setSealed", boolean.class).invoke(bar, true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        event.setPackageName("com.android.chrome");
        event.setClassName("android.widget.EditText");
        shadowOf(event).setSourceNode(bar);
        service.onAccessibilityEvent(event);

        Intent page = null;
        for (int i = 0; i < 400 && (page == null || !recorded(history, "urlbar-phish.test")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (page == null) page = shadowOf(app).getNextStartedActivity();
        }
        a11y.destroy();
        history.removeObserver(watching);
        assertNotNull("no block page", page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("com.android.chrome", page.getPackage());
        assertTrue(page.getDataString(), page.getDataString().startsWith(saas.baseUrl() + "/blockpage?LOCALE="));
        assertEquals("urlbar-phish.test", page.getData().getQueryParameter("Address"));
        assertEquals(200, ((HttpURLConnection) new URL(page.getDataString()).openConnection()).getResponseCode());
        assertTrue(recorded(history, "urlbar-phish.test"));
        assertEquals(1, server.queries.get());
        SaaSConst.setBaseUrl(savedBase);
        saas.close();
    }
}
