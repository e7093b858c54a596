/*
 * Offers two separate checks for Android Q or later: a flag set once at class load by probing for
 * a framework class, and a runtime comparison of the SDK level.
 */
package app.netproxy;

import android.os.Build;
import android.util.Log;

public class VersionUtils {

    public static boolean hasActivityTaskManager = false;

    static {
        // The presence of android.app.IActivityTaskManager marks Android Q
        try {
            Class.forName("android.app.IActivityTaskManager");
            hasActivityTaskManager = true;
            Log.w("VersionUtils", "android Q!");
        } catch (ClassNotFoundException ignored) {

        }
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

}
