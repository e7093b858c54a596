package com.pelsavio.unified.helpers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelsavio.android.base.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.BackgroundExecutor;
import agent.core.AppSettings;
import app.zenderen.AndroidUtils;

/**
 * Keeps one FCM registration token in PreferenceStore and retries fetching it. All state is static
 * and shared by every caller.
 */
public class FcmTokenRegistrar {
    private static final String TAG = "FcmRegAgent";
    public static final String[] TOPICS = {"global"};
    public static final AtomicBoolean isFetching = new AtomicBoolean(false);
    public static final AtomicInteger failureRetryTimes = new AtomicInteger(0);

    public static boolean isPlayServicesAvailable(@NonNull Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
    }

    public static void clearToken() {
        PreferenceStore.setFcmToken(null);
    }

    /**
     * Blocks the calling thread for 60 seconds before checking, so it must not run on the main
     * thread; scheduleRetry runs it on an executor. It fetches only while no token is stored, Play
     * services are available and fewer than 10 failures are counted.
     */
    public static void ensureToken(Context context) {
        AndroidUtils.sleep(60000);
        if (TextUtils.isEmpty(PreferenceStore.getFcmToken())
                && isPlayServicesAvailable(context)
                && failureRetryTimes.get() < 10) {
            fetchToken(context, false);
        }
    }

    public static void onTokenTaskComplete(final Context context, @NonNull Task<String> task) {
        // Cleared first so that a new fetch can start even if the handling below throws.
        isFetching.set(false);
        if (task.isSuccessful()) {
            try {
                String newToken = task.getResult();
                Log.warn(TAG, "FCM Registration newToken: " + newToken);
                String oldToken = PreferenceStore.getFcmToken();
                Log.error(TAG, "FCM Registration oldToken: " + oldToken);

                // The handler is told only about a changed token, but topics are subscribed after
                // every successful fetch.
                boolean isTokenUpdated = TextUtils.isEmpty(oldToken) || !oldToken.equals(newToken);
                if (isTokenUpdated) {
                    PreferenceStore.setFcmToken(newToken);
                    AppSettings.sFcmHandler.onNewToken(newToken);
                }
                subscribeTopics(context);
            } catch (Exception e) {
                e.printStackTrace();
                Log.error(TAG, "GCM failed to complete token refresh: ", e);
            }
        } else {
            // The complete listener also runs for failed tasks. This branch only logs, and the
            // retry is left to onTokenFailure.
            Log.error(TAG, "GCM failed to complete token refresh1: ", new IllegalStateException("FirebaseInstallations Completed but Failed"));
        }
    }

    public static void onTokenFailure(Context context, @NonNull Exception e) {
        isFetching.set(false);

        Log.error(TAG, "GCM failed to complete token refresh2: ", e);
        scheduleRetry(context);
    }

    public static void scheduleRetry(Context context) {
        AtomicInteger failureCount = failureRetryTimes;
        Log.warn(TAG, "sFailureRetryTimes: " + failureCount.get());
        if (TextUtils.isEmpty(PreferenceStore.getFcmToken())
                && isPlayServicesAvailable(context)
                && failureCount.incrementAndGet() < 10) {
            BackgroundExecutor.getInstance().getNetworkIO().execute(() -> ensureToken(context));
        }
    }

    public static void resetRetryCount() {
        failureRetryTimes.set(0);
    }

    public static void fetchToken(Context context, boolean force) {
        // With force, the in-flight check is skipped and the flag is not set.
        if (!force && isFetching.getAndSet(true)) {
            Log.warn(TAG, "FCM is fetching, ignore");
            return;
        }
        Log.info(TAG, "FCM fetchToken");

        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onTokenTaskComplete(context, task))
                    .addOnFailureListener(e -> onTokenFailure(context, e));
        } catch (Exception e) {
            isFetching.set(false);
            Log.warn(TAG, "FCM failed to complete token refresh3: ", e);
            scheduleRetry(context);
        }
    }

    public static void subscribeTopics(Context context) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
