package com.pelsavio.dalvavan.internal.impl;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.data.sync.local.notification.NotificationTokenSyncRequest;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.support.BackgroundExecutor;
import app.zenderen.GlobalState;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import model.MessageListener;

/**
 * Push for the device-management product: a new token goes to the MDM server (TokenUpdate) and to
 * the notification service; a push message asks the device to poll the MDM server for commands.
 */
public class DalvavanFcmHandler implements MessageListener {
    private static final String TAG = "DalvavanFcmHandler";

    public static void reportFcmToken(String token, String reason) {
        Log.info(TAG, "reportFcmToken, reason: " + reason);
        if (token == null || token.isEmpty())
            return;
        BackgroundExecutor.executeOnBackground(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                        LocalDataSyncManagerImpl.INSTANCE.uploadNotificationToken(
                                new NotificationTokenSyncRequest(PreferenceStore.getOrCreateXdrDeviceId(), token, "android"), cont));
            } catch (Exception e) {
                Log.warn(TAG, "reportFcmToken/e: " + e.getMessage());
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        DalvavanServer server = DalvavanServer.getInstance(GlobalState.getContext());
        if (server.isEnrolled())
            server.updateToken(null);
        reportFcmToken(token, "onNewToken");
    }

    @Override
    public void handleMessage(RemoteMessage message) {
        Log.info(TAG, "handleMessage");
        DalvavanServer.getInstance(GlobalState.getContext()).pollAsync();
    }
}
