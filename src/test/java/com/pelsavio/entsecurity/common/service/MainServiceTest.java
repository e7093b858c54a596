package com.pelsavio.entsecurity.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.provider.Settings;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * MainService runs in the foreground with one ongoing notification that follows the agent's state
 * (accessibility needed, protected, scanning, expired), hands every event to the agent, and starts
 * and stops the agent with itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingAgent agent;

    @Before
    public void setUp() {
        Enrolled.enroll(true);
        agent = new RecordingAgent().install();
    }

    @After
    public void tearDown() {
        agent.restore();
        Enrolled.unenroll();
    }

    private String text(MainService service, int expected) throws InterruptedException {
        String want = app.getString(expected);
        String got = null;
        // The event subscriber runs on EventBus' background thread.
        for (int i = 0; i < 100; i++) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            got = n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (want.equals(got)) {
                break;
            }
            Thread.sleep(100);
        }
        return got;
    }

    @Test
    public void foregroundNotificationFollowsTheStateAndTheAgentRunsWithTheService() throws Exception {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        MainService service = controller.get();
        assertTrue(MainService.isRunning());
        assertEquals(30000, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(agent.await("start"));
        // Web reputation on but no accessibility service: the notification asks for it.
        assertEquals(app.getString(R.string.notification_accessibility_desc),
                text(service, R.string.notification_accessibility_desc));

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + TmA11yService.class.getCanonicalName());
        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_A11Y_STATUS));
        assertEquals(app.getString(R.string.notification_protecting), text(service, R.string.notification_protecting));
        assertTrue(agent.await("onEvent [" + new BaseEvent(BaseEvent.EventType.ACTION_A11Y_STATUS)));

        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_APP_SCAN_STARTED));
        assertEquals(app.getString(R.string.notification_scanning), text(service, R.string.notification_scanning));

        Enrolled.enroll(false); // the server reports the credit as expired
        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_APP_SCAN_COMPLETED));
        assertEquals(app.getString(R.string.notification_protecting_expired),
                text(service, R.string.notification_protecting_expired));

        controller.destroy();
        assertFalse(MainService.isRunning());
        assertFalse(EventBus.getDefault().isRegistered(service));
        assertTrue(agent.await("stop"));
    }
}
