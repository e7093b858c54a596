package com.pelsavio.entsecurity.saas.ztsa;

import android.text.TextUtils;

/**
 * The secure-access user state ZtnpAgent checks, read from ZtsaPreferences: enrolled = a ZTSA user
 * is stored; signed in = a ZTNP token is held; paused = a bypass window is running; busy = the ZTNP
 * agent is connecting or stopping.
 */
public class ZtsaSettings {
    public static boolean isEnrolled() {
        return !TextUtils.isEmpty(ZtsaPreferences.getZtsaUser());
    }

    public static boolean isSignedIn() {
        return ZtsaHelper.hasZtnpToken();
    }

    public static boolean isPaused() {
        return ZtsaPreferences.isSwgBypassValid();
    }

    public static boolean isBusy() {
        return ZtsaPreferences.isZtnpTransitioning();
    }
}
