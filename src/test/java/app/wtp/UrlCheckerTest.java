package app.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.entsecurity.Services;
import com.pelsavio.entsecurity.XdrApp;
import com.pelsavio.tmmssuite.wtp.accessibility.BrowserAccessibilityTest;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import agent.core.AppSettings;
import app.checker.CheckerCore;
import app.config2.BaseConfig;
import app.event.BlockEvent;
import app.evdevan.WtpPreferences;
import app.risk.BlockInfo;
import entity.HistoryEntry;
import app.zenderen.GlobalState;
import mdmstub.StandInMdmServer;
import wtpcore.Listener;

/** Rating a URL through the dispatcher: lists, rating server (a stand-in on 127.0.0.1), cache, block page. */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {
    private RatingServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        server = new RatingServerStandIn().start();
        final String serverUrl = server.url();
        WtpSdk.INSTANCE.withListener(new Listener() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getServer(boolean use4Browser) { return serverUrl; }
        }).init(app);
        WtpPreferences.setWrsStatus(true);
        WtpPreferences.setWrsLevel(1);
        WtpPreferences.prefs.encode(WtpPreferences.KEY_PC_STATUS, false);
    }

    @After
    public void tearDown() {
        server.stop();
        // The app's own policy again (as XdrApp installs it) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    private BlockInfo check(String url) {
        return BaseConfig.getInstance().getDispatcher().checkUrl(url, false, 10000, true, true, 0, false, "http", "com.android.chrome", false);
    }

    @Test
    public void dangerousUrlIsBlockedAndCachedForItsWildcardLevel() {
        server.rate("bad.test", 0x4F, 20, 2, 0, 3600000);

        BlockInfo first = check("http://bad.test/login");
        assertTrue(first.isBlocked());
        assertEquals(0, first.blockedType);
        assertEquals(20, first.score);

        // Wildcard level 0 caches the host, so another path of it is answered from the cache.
        BlockInfo again = check("http://bad.test/other/page");
        assertTrue(again.isBlocked());
        assertTrue(again.cacheHit);
        assertEquals(1, server.queries.get());
    }

    @Test
    public void cachedVerdictLivesAtLeast35Minutes() {
        server.rate("old.test", 0x4F, 20, 2, 0, 60000);
        check("http://old.test/");
        BlockInfo cached = CheckerCore.cache.cacheEntries.get("http://old.test");
        cached.timestamp -= 34 * 60000L;
        check("http://old.test/");
        assertEquals(1, server.queries.get());

        cached.timestamp -= 2 * 60000L;
        assertTrue(check("http://old.test/").isBlocked());
        assertEquals(2, server.queries.get());
    }

    public static class BlockEvents {
        public final java.util.List<BlockEvent> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Subscribe
        public void on(BlockEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void accessibilityUrlRatedDangerousPostsABlockEvent() {
        server.rate("phish.test", 0x4F, 10, 3, 0, 3600000);
        BlockEvents events = new BlockEvents();
        EventBus.getDefault().register(events);
        try {
            assertTrue(BaseConfig.getInstance().getDispatcher().checkAccessibilityUrl("com.android.chrome", "phish.test/login"));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(1, events.seen.size());
        assertEquals("phish.test", events.seen.get(0).getUrl());
        assertTrue(events.seen.get(0).getEntry().isBlocked());
    }

    @Test
    public void aUrlNamingTheVendorDomainOnlyInItsQueryIsStillRated() {
        server.rate("lure.test", 0x4F, 10, 3, 0, 3600000);

        assertTrue(BaseConfig.getInstance().getDispatcher().checkUrlForNotification(
                "com.android.chrome", "http://lure.test/login?next=.vendor.example", "http", 0, null));
        assertEquals(1, server.queries.get());
    }

    @Test
    public void listedUrlsAreDecidedWithoutServerCall() throws InterruptedException {
        Services.awaitListLoads();
        server.rate("trusted.test", 0x4F, 20, 2, 0, 3600000);
        BaseConfig.getInstance().getReporter().add("trusted.test/*", "", 10);
        BaseConfig.getInstance().getReporter().add("*.evil.test", "", 2);

        assertFalse(check("http://trusted.test/page").isBlocked());
        BlockInfo blocked = check("http://www.evil.test/");
        assertTrue(blocked.isBlocked());
        assertEquals(2, blocked.blockedType);

        // A site the list screen lists by its root page: its other pages are decided by the list too.
        server.rate("corp-intranet.test", 0x4F, 20, 2, 0, 3600000);
        BaseConfig.getInstance().getReporter().add("http://casino-ads.test/", "", 2);
        BaseConfig.getInstance().getReporter().add("http://corp-intranet.test/", "", 0);
        assertEquals(2, check("http://casino-ads.test/page").blockedType);
        assertFalse(check("http://corp-intranet.test/login").isBlocked());
        assertEquals(0, server.queries.get());
    }

    /** The device-management agent, as XdrApp picks it for that product and MainService starts it, answers a dangerous URL with the block page and a history row. */
    @Test
    public void dalvavanAgentOpensTheBlockPageOfADangerousUrlAndRecordsIt() throws Exception {
        StandInMdmServer mdm = new StandInMdmServer();
        Bundle config = new Bundle();
        config.putString("ServerURLnoCert", mdm.url("/server?token=T"));
        DalvavanServer.getInstance(app).setConfiguration(config);
        PreferenceStore.setProductCode(Const.ProductCode.DALVAVAN.name());
        XdrApp.setUnifiedAgent();
        AppSettings.sUnifiedAgent.start();
        server.rate("bad2.test", 0x4F, 20, 2, 0, 3600000);
        server.rate("good2.test", 0x4F, 91, 0, 0, 3600000);
        LiveData<List<HistoryEntry>> history = BaseConfig.getInstance().getTracker().getEntries();
        Observer<List<HistoryEntry>> watching = entries -> { };
        history.observeForever(watching);
        List<Intent> shown = new ArrayList<>();
        try {
            BaseConfig.getInstance().getDispatcher().checkAccessibilityUrl("com.android.chrome", "good2.test/menu");
            BaseConfig.getInstance().getDispatcher().checkAccessibilityUrl("com.android.chrome", "bad2.test/x");
            Services.await("the block page and its history row", () -> {
                for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) shown.add(i);
                return BrowserAccessibilityTest.recorded(history, "bad2.test")
                        && shown.stream().anyMatch(i -> String.valueOf(i.getDataString()).startsWith(mdm.url("/blockpage?")));
            });
        } finally {
            history.removeObserver(watching);
            AppSettings.sUnifiedAgent.stop();
            PreferenceStore.setProductCode("");
            XdrApp.setUnifiedAgent();
            DalvavanServer.getInstance(app).removeConfiguration();
        }
        Intent page = shown.stream().filter(i -> String.valueOf(i.getDataString()).startsWith(mdm.url("/"))).findFirst().get();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("com.android.chrome", page.getPackage());
        assertTrue(page.getDataString(), page.getDataString().startsWith(mdm.url("/blockpage?LOCALE=")));
        assertEquals("bad2.test", page.getData().getQueryParameter("Address"));
        assertTrue(page.getDataString(), page.getDataString().endsWith("&RatingInt=2&BlockedType=WRS"));
        assertEquals(200, ((HttpURLConnection) new URL(page.getDataString()).openConnection()).getResponseCode());
        assertTrue(mdm.next().uri.startsWith("/blockpage?LOCALE="));
        assertTrue(shown.stream().noneMatch(i -> String.valueOf(i.getDataString()).contains("good2.test")));
        assertFalse(BrowserAccessibilityTest.recorded(history, "good2.test"));
        mdm.close();
    }
}
