/*
 * Cancels this app's notifications by a fixed list of IDs, one at a time, ignoring failures.
 */
package com.pelsavio.unified.helpers;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationCanceller {
    /**
     * Only these six IDs are cleared; a notification posted under any other ID stays.
     */
    public static void cancelAllNotifications(final Context context) {
        cancelNotification(context, 40000);
        cancelNotification(context, 40010);
        cancelNotification(context, 40015);
        cancelNotification(context, 40020);
        cancelNotification(context, 40030);
        cancelNotification(context, 40040);
    }

    /**
     * A missing manager or an exception skips only this ID, so the next cancellation still runs.
     */
    public static void cancelNotification(final Context context, int id) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
