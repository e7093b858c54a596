package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The repeating device-admin check (broadcast com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK to this
 * package): cancelled once the admin is active or no longer needed.
 */
public class DeviceAdminCheckScheduler {
    private static final int REQUEST = 176286;

    private static Intent checkIntent(Context context) {
        return new Intent("com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK").setPackage(context.getPackageName());
    }

    /** Every 15 minutes, the first one 15 minutes from now. */
    public static void scheduleDeviceAdminCheck(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST, checkIntent(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
    }

    public static void cancelDeviceAdminCheck(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST, checkIntent(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }
}
