// Stand-in for Firebase Messaging (not served on Maven Central): no registration server; getToken answers only with a token a test hands in through setToken, else it fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private volatile String token;
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The registration token the next getToken calls answer with; null makes them fail. */
    public void setToken(String token) {
        this.token = token;
    }

    public Task<String> getToken() {
        String current = token;
        if (current == null) {
            // What Firebase reports when it cannot reach its registration service.
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(current);
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }
}
