package app.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.entsecurity.Services;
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

import agent.core.AppSettings;
import app.blockpage.BlockPage;
import app.checker.CheckerCore;
import app.config2.BaseConfig;
import app.dalvavan.DalvavanAppImpl;
import app.event.BlockEvent;
import app.evdevan.WtpPreferences;
import app.risk.BlockInfo;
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

    @Test
    public void blockPageCarriesTheVerdictAndOpensInTheBrowser() throws Exception {
        // The device-management product, its server set as the profile's mdm payload sets it.
        StandInMdmServer mdm = new StandInMdmServer();
        Bundle config = new Bundle();
        config.putString("ServerURLnoCert", mdm.url("/server?token=T"));
        DalvavanServer.getInstance(app).setConfiguration(config);
        new DalvavanAppImpl().init();
        server.rate("bad2.test", 0x4F, 20, 2, 0, 3600000);
        BlockInfo entry = check("http://bad2.test/x");

        String page = BlockPage.createOnlineBlockPage(app, "http://bad2.test/x", entry);
        assertTrue(page, page.startsWith(mdm.url("/blockpage?LOCALE=")));
        assertEquals("http://bad2.test/x", Uri.parse(page).getQueryParameter("Address"));
        assertTrue(page, page.endsWith("&RatingInt=2&BlockedType=WRS"));
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        assertTrue(mdm.next().uri.startsWith("/blockpage?LOCALE="));

        BlockPage.show(app, "com.android.chrome", "http://bad2.test/x", entry);
        Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals(page, shown.getDataString());
        assertEquals("com.android.chrome", shown.getPackage());
        DalvavanServer.getInstance(app).removeConfiguration();
        mdm.close();
    }
}
