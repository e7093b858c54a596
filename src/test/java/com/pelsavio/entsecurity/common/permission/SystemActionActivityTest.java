// Pending: moves to src/test/java once SystemActionActivity and ConfigKeys are in the build (they wait on DeviceAdminHelper, DeviceUtils->ScanManager, VpnUtil, MainActivity). Passed against stand-ins of those.
package com.pelsavio.entsecurity.common.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import app.about.AppInfo;
import app.zenderen.GlobalState;
import com.tencent.mmkv.MMKV;

/** The system-action wizard stays open while its permission is missing and closes once it is granted. */
@RunWith(RobolectricTestRunner.class)
public class SystemActionActivityTest {

    @Test
    public void closesOnceTheOverlayPermissionIsGranted() throws InterruptedException {
        GlobalState.setContext(RuntimeEnvironment.getApplication());
        AppInfo.appContext = RuntimeEnvironment.getApplication();
        MMKV.initialize(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SystemActionActivity> controller = Robolectric.buildActivity(SystemActionActivity.class,
                new Intent().putExtra("ACTION_TYPE", 301)).setup();
        SystemActionActivity activity = controller.get();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        Intent restart = null;
        for (int i = 0; i < 40 && restart == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && SystemActionActivity.class.getName().equals(next.getComponent().getClassName())) restart = next;
        }
        // the wizard starts itself again, and the new start closes it
        controller.newIntent(restart);
        assertTrue(activity.isFinishing());
    }
}
