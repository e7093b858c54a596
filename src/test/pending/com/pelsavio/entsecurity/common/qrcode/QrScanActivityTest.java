package com.pelsavio.entsecurity.common.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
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
 * scanning. (Pending: waits on QrScanActivity — see the pending README.)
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

        EventBus.getDefault().post(new QrCodeEvent("hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", screen.hintView.getText().toString());
        assertFalse(screen.isFinishing());

        EventBus.getDefault().post(new QrCodeEvent("https://play.example/store?referrer=token%3Dabc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller.pause().destroy();
    }
}
