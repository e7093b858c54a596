package com.pelsavio.entsecurity.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import agent.core.AppSettings;
import model.MessageListener;

/** Push reaches the agent's handler through FcmService; the notification listener is found as enabled. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MessageListener agentHandler = AppSettings.sFcmHandler;

    @After
    public void tearDown() {
        AppSettings.sFcmHandler = agentHandler;
    }

    private String resolvedService(String action) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        return found.get(0).serviceInfo.name;
    }

    @Test
    public void fcmTokenAndMessagesReachTheAgentsHandler() {
        assertEquals(FcmService.class.getName(), resolvedService("com.google.firebase.MESSAGING_EVENT"));
        List<String> got = new ArrayList<>();
        AppSettings.sFcmHandler = new MessageListener() {
            @Override
            public void onNewToken(String token) {
                got.add("token " + token);
            }

            @Override
            public void handleMessage(RemoteMessage message) {
                got.add("message " + message.getData());
            }
        };
        FcmService service = Robolectric.buildService(FcmService.class).create().get();

        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PreferenceStore.getFcmToken());

        Bundle data = new Bundle();
        data.putString("cmd", "policy");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(List.of("token fcm-token-1", "message {cmd=policy}"), got);
    }

    @Test
    public void notificationListenerCountsOnlyWhenThisAppsListenerIsEnabled() {
        assertEquals(NotificationMonitor.class.getName(), resolvedService(NotificationListenerService.SERVICE_INTERFACE));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/com.other.Listener");
        assertFalse(NotificationMonitor.isListenerEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/com.other.Listener:" + app.getPackageName() + "/" + NotificationMonitor.class.getName());
        assertTrue(NotificationMonitor.isListenerEnabled(app));
    }
}
