package com.pelsavio.tmmssuite.wtp.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.pelsavio.entsecurity.Services;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import agent.core.AppSettings;
import app.config2.BaseConfig;
import app.event.PopupEvent;
import app.evdevan.WtpPreferences;
import app.observer.MxdrServerConfig;
import app.wtp.UrlCheckerTest;
import entity.HistoryEntry;
import saasstub.StandInSaasServer;

/**
 * A URL in a browser's URL bar reaches the app's accessibility service (TmA11yService with the
 * plug-ins XdrApp registers), is rated by the stand-in server and, rated dangerous, is written to
 * the history and answered with the block page in the browser. Links in a messenger chat are rated
 * the same way, and a store listing's app name and developer are posted.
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

    public static boolean recorded(LiveData<List<HistoryEntry>> history, String url) {
        if (history.getValue() != null) {
            for (HistoryEntry e : history.getValue()) {
                if (e.getUrl().equals(url)) return true;
            }
        }
        return false;
    }

    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        return event;
    }

    /** The accessibility service, as the system connects it once the user turns it on. */
    private static ServiceController<TmA11yService> connected() {
        ServiceController<TmA11yService> a11y = Robolectric.buildService(TmA11yService.class).create();
        a11y.get().onServiceConnected();
        return a11y;
    }

    private static AccessibilityNodeInfo textNode(String pkg, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setClassName("android.widget.TextView");
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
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
        ServiceController<TmA11yService> a11y = connected();
        TmA11yService service = a11y.get();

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

    @Test
    public void whatsAppChatLinksAreRatedAndOnlyTheDangerousOneTakesTheBlockPath() throws Exception {
        server.rate("chat-phish.test", 0x4F, 20, 2, 0, 3600000);
        server.rate("chat-safe.test", 0x4F, 91, 0, 0, 3600000);
        UrlCheckerTest.BlockEvents events = new UrlCheckerTest.BlockEvents();
        EventBus.getDefault().register(events);
        LiveData<List<HistoryEntry>> history = BaseConfig.getInstance().getTracker().getEntries();
        Observer<List<HistoryEntry>> watching = entries -> { };
        history.observeForever(watching);
        ServiceController<TmA11yService> a11y = connected();
        TmA11yService service = a11y.get();

        shadowOf(service).setRootInActiveWindow(
                textNode("com.whatsapp", "look: http://chat-phish.test/win and http://chat-safe.test/menu"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp"));

        Services.await("both links rated and the dangerous one recorded", () -> recorded(history, "chat-phish.test")
                && events.seen.stream().anyMatch(e -> e.getUrl().equals("chat-safe.test")));
        a11y.destroy();
        history.removeObserver(watching);
        EventBus.getDefault().unregister(events);
        assertTrue(events.seen.stream().noneMatch(e -> e.getUrl().equals("chat-safe.test") && e.getEntry().isBlocked()));
        assertFalse(recorded(history, "chat-safe.test"));
        assertTrue(server.queries.get() >= 2);
    }

    public static class Popups {
        public final List<PopupEvent> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(PopupEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void playStoreListingPostsItsAppNameAndDeveloper() throws Exception {
        AccessibilityNodeInfo title = textNode("com.android.vending", "Lucky Spins");
        AccessibilityNodeInfo developer = textNode("com.android.vending", "Spin Studio");
        // The listing's window, with the system's look-up of the listing's views by id.
        AccessibilityNodeInfo listing = new AccessibilityNodeInfo() {
            @Override
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
                return new ArrayList<>(id.endsWith("/title_title") ? List.of(title)
                        : id.endsWith("/title_creator") ? List.of(developer) : List.of());
            }
        };
        listing.setPackageName("com.android.vending");
        shadowOf(listing).addChild(title);
        shadowOf(listing).addChild(developer);
        Popups popups = new Popups();
        EventBus.getDefault().register(popups);
        ServiceController<TmA11yService> a11y = connected();
        TmA11yService service = a11y.get();

        shadowOf(service).setRootInActiveWindow(listing);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.vending"));

        Services.await("the listing's popup event", () -> popups.seen.stream().anyMatch(p -> p.getShow()
                && "Lucky Spins".equals(p.getAppName()) && "Spin Studio".equals(p.getDevName())));
        a11y.destroy();
        EventBus.getDefault().unregister(popups);
    }
}
