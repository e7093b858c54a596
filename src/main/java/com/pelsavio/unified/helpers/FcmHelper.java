package com.pelsavio.unified.helpers;

import android.content.Context;
import android.text.TextUtils;

/**
 * Push registration state for unenrollment: registered means an FCM token is stored.
 */
public class FcmHelper {
    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(PreferenceStore.getFcmToken());
    }

    public static void unregister() {
        FcmTokenRegistrar.clearToken();
    }
}
