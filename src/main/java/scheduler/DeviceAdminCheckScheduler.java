package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The repeating device-admin check (broadcast com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK to this
 * package): cancelled once the admin is active or no longer needed.
 */
public class DeviceAdminCheckScheduler {
    private static final int REQUEST = 176286;

    public static void cancelDeviceAdminCheck(Context context) {
        Intent intent = new Intent("com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK").setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }
}
