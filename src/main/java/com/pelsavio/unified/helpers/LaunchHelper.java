package com.pelsavio.unified.helpers;

import android.content.Context;

/**
 * Remembers that enrollment finished on this device (set once check-in succeeds).
 */
public class LaunchHelper {
    private static final String ENROLLED = "LAUNCH_ENROLLED";

    public static void setEnrolled(Context context, boolean enrolled) {
        PreferenceStore.putBoolean(ENROLLED, enrolled);
    }
}
