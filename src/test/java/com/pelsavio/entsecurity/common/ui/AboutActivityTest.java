package com.pelsavio.entsecurity.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.about.AppInfo;

/**
 * The About screen (opened from Settings): the pattern line updates the pattern, the logo asks for
 * the debug-mode password, the third-party licences open the page the app ships. MainService's start leaves process-wide VPN observers behind, so this
 * runs in a sandbox of its own (its own instrumented package set).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelsavio.entsecurity.common.ui.about")
public class AboutActivityTest {
    private final LinkedBlockingQueue<BaseEvent.EventType> events = new LinkedBlockingQueue<>();

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BaseEvent event) {
        events.add(event.getType());
    }

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        Enrolled.enroll(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        AppInfo.debugMode = false;
        Enrolled.unenroll();
    }

    /** Waits up to the given time for the scanner's "pattern update completed" event. */
    private boolean updateCompleted(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        BaseEvent.EventType type;
        while ((type = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type == BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_COMPLETED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void patternTapUpdatesThePatternOnlyWhileTheServiceRuns() throws InterruptedException {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_pattern).performClick();
        assertFalse(updateCompleted(2));

        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        try {
            about.findViewById(R.id.tv_pattern).performClick();
            // No pattern server is set, so the update ends at once with a network error.
            assertTrue(updateCompleted(20));
        } finally {
            service.destroy();
        }
    }

    /** The third-party licences open in the web view on the page the app ships in its assets. */
    @Test
    public void thirdPartyLicencesOpenTheShippedListOfLibraries() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_license_3rd).performClick();
        CommonWebview page = Robolectric.buildActivity(CommonWebview.class, shadowOf(about).getNextStartedActivity()).setup().get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/3plinfo.html", url);
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<li>OkHttp (and its logging interceptor): Apache License 2.0</li>"));
            assertTrue(html.contains("<li>Rhino: Mozilla Public License 2.0</li>"));
        }
    }

    @Test
    public void tenLogoTapsAskForThePasswordWhichRefusesAWrongOne() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (int i = 0; i < 9; i++) {
            about.findViewById(R.id.img_tball).performClick();
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
        about.findViewById(R.id.img_tball).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        EditText password = dialog.findViewById(R.id.edit_password);
        password.setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("", password.getText().toString());
        assertFalse(AppInfo.debugMode);
    }
}
