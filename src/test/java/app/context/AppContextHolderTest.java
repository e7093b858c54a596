package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The agent log set up by AppContextHolder: logcat plus a daily file in the app's "logs" dir, kept seven days. */
@RunWith(RobolectricTestRunner.class)
public class AppContextHolderTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void linesGoToLogcatAndTodaysFileAndFilesOlderThanAWeekAreCleaned() throws Exception {
        AppContextHolder.application = RuntimeEnvironment.getApplication();
        File dir = AppContextHolder.application.getDir("logs", Context.MODE_PRIVATE);
        File old = new File(dir, "2020-01-01");
        File recent = new File(dir, "2020-01-02");
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        old.setLastModified(now - 8 * DAY);
        recent.setLastModified(now - DAY);

        AppContextHolder.initialize();
        XLog.tag("ZtnpTest").i("tunnel up");

        List<ShadowLog.LogItem> console = ShadowLog.getLogsForTag("ZtnpTest");
        assertEquals(1, console.size());
        assertEquals(Log.INFO, console.get(0).type);
        assertEquals("tunnel up", console.get(0).msg);

        File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        String text = "";
        for (int i = 0; i < 200 && !text.contains("tunnel up"); i++) {
            Thread.sleep(100);
            if (today.exists()) text = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("|I|ZtnpTest|tunnel up"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
