package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.ui.security.RealtimeAlert;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.risk.BlockInfo;

/**
 * The message notifications (40010 VPN lost, 40020 blocked, 40030 threat without the overlay
 * permission) go to the channels the start creates, open their screen, and only while licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void notEnrolled() {
        Enrolled.unenroll();
    }

    @After
    public void tearDown() {
        Enrolled.unenroll();
    }

    private Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void channelsAndMessageNotificationsWhileLicensed() {
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("NTF_CHANNEL_ONGOING").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("NTF_CHANNEL_MSG").getImportance());

        VpnUtil.showVpnLostNotification(app); // not enrolled: nothing shown
        assertNull(shadowOf(nm).getNotification(40010));

        Enrolled.enroll(true);
        VpnUtil.showVpnLostNotification(app);
        Notification lost = shadowOf(nm).getNotification(40010);
        assertEquals("NTF_CHANNEL_MSG", lost.getChannelId());
        assertTrue((lost.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), opens(lost).getComponent().getClassName());
        VpnUtil.cancelVpnLostNotification(app);
        assertNull(shadowOf(nm).getNotification(40010));

        BlockInfo block = new BlockInfo();
        block.blockedType = 3;
        VpnUtil.showBlockedNotification(app, "bad.example", block);
        Notification blocked = shadowOf(nm).getNotification(40020);
        assertEquals(app.getString(R.string.on_black_list) + ": bad.example",
                String.valueOf(blocked.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(WtpHistoryActivity.class.getName(), opens(blocked).getComponent().getClassName());

        RealtimeAlert.showAlert(app, "Eicar", "Some App", "com.example.bad", false, "1");
        Notification threat = shadowOf(nm).getNotification(40030);
        assertEquals("Some App: Eicar", String.valueOf(threat.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(R.id.navigation_security, opens(threat).getIntExtra("EXTRA_NAV_ID", 0));
    }
}
