/*
 * Logs an EV_ZTSA_DIED analytics event with an empty bundle, throttled through the shared static
 * lastReportTime so that calls less than 10 seconds apart produce one event.
 */
package app.core;

import android.os.Bundle;

import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.TimeUtils;

public class ZtsaDiedTracker extends FirebaseTracker {

    /**
     * Starts at zero and is updated only when an event is actually logged.
     */
    public static long lastReportTime;

    public static void reportZtsaDied() {
        long currentTime = TimeUtils.now();
        // Report at most once every 10 seconds
        if (currentTime - lastReportTime > 10_000) {
            Bundle param = new Bundle();
            logEvent("EV_ZTSA_DIED", param);
            lastReportTime = currentTime;
            onEventLogged("EV_ZTSA_DIED", param);
        }
    }

    protected ZtsaDiedTracker() {
        super(null);
    }
}
