package model;

import com.google.firebase.messaging.RemoteMessage;

/** The product's FCM handler (AppSettings.sFcmHandler). */
public interface MessageListener {
    void onNewToken(String token);

    void handleMessage(RemoteMessage message);
}
