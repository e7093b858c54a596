package support2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.entsecurity.common.support.ConfirmUploadLog;
import com.pelsavio.entsecurity.common.ui.SplashActivity;
import com.pelsavio.unified.helpers.PreferenceStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import support.LogCollectionController;

/** A crash is recorded with its stack trace, and the next start offers to upload the logs. */
@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    @Test
    public void crashIsMarkedWithItsTraceAndTheNextStartOffersTheUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // XdrApp installed the handler at start; the first start's context is the one it keeps.
        CrashHandler handler = CrashHandler.getInstance(app);
        // The shared storage in this test's folder: a thread an earlier test left can have set it in
        // that test's folder, which Robolectric deletes.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in main"));

        assertTrue(PreferenceStore.isCrashed("main"));
        File trace = new File(LogCollectionController.getCollectedLogs(handler.context, false) + "stack_trace_main.txt");
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("boom in main"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent offer = null;
        long end = System.currentTimeMillis() + 20000;
        while (offer == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && ConfirmUploadLog.class.getName().equals(next.getComponent().getClassName())) {
                offer = next;
            }
        }
        assertNotNull("no upload offer after the crash", offer);
        assertEquals("main ", offer.getStringExtra("EXTRA_PROC_NAME"));
        while (PreferenceStore.isCrashed("main") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(PreferenceStore.isCrashed("main"));
        splash.finish();
    }
}
