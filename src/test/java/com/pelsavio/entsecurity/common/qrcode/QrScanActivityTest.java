package com.pelsavio.entsecurity.common.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.unified.helpers.PreferenceStore;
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
import event.model.QrCodeEvent;

/**
 * The scan screen shows what a QR code holds; an enroll link closes it, anything else keeps it
 * scanning.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
    }

    @Test
    public void enrollLinkClosesTheScannerOtherCodesDoNot() {
        ActivityController<QrScanActivity> controller = Robolectric.buildActivity(QrScanActivity.class).setup();
        QrScanActivity screen = controller.get();

        // The screen's bus handler, called as EventBus delivers a QR code on the main thread.
        screen.onMessageEvent(new QrCodeEvent("hello"));
        assertEquals("hello", screen.hintView.getText().toString());
        assertFalse(screen.isFinishing());

        screen.onMessageEvent(new QrCodeEvent("https://play.example/store?referrer=token%3Dabc"));
        assertTrue(screen.isFinishing());
        controller.pause().destroy();
    }
}
