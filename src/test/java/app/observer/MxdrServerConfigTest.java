package app.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.BaseConfig;
import app.evdevan.WtpPreferences;
import app.risk.BlockInfo;
import app.zenderen.GlobalState;

/** The web-protection SDK started as the app starts it asks the rating server named in the WTP settings. */
@RunWith(RobolectricTestRunner.class)
public class MxdrServerConfigTest {
    private RatingServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new RatingServerStandIn().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ratingServerComesFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        BaseConfig.getInstance().withListener(new MxdrServerConfig()).init(app);
        WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER, server.url());
        WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER_BROWSER, server.url());
        WtpPreferences.setWrsStatus(true);
        WtpPreferences.setWrsLevel(1);
        WtpPreferences.prefs.encode(WtpPreferences.KEY_PC_STATUS, false);
        server.rate("rated-by-setting.test", 0x4F, 20, 2, 0, 3600000);

        BlockInfo verdict = BaseConfig.getInstance().getDispatcher().checkUrl("http://rated-by-setting.test/login", false, 10000, true, true, 0, false, "http", "com.android.chrome", false);

        assertTrue(verdict.isBlocked());
        assertEquals(1, server.queries.get());
    }
}
