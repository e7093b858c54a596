package com.pelsavio.entsecurity.common.mdm;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.token.TokenValidator;

/**
 * The managed configuration (app restrictions) an MDM gives this app. Each string value is stored
 * as an enroll parameter under the key its name gives, as a deep link's parameters are
 * (TokenValidator.normalizeKey: mdm_init_token -> MDM_INIT_TOKEN, input_email -> INPUT_EMAIL).
 */
public class ManagedConfig {
    private static final String TAG = "ManagedConfig";

    public static void load(Context context) {
        RestrictionsManager manager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle config = manager != null ? manager.getApplicationRestrictions() : null;
        if (config == null || config.isEmpty()) {
            return;
        }
        for (String key : config.keySet()) {
            Object value = config.get(key);
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                Log.debug(TAG, "managed config: " + key);
                PreferenceStore.putString(TokenValidator.normalizeKey(key), (String) value);
            }
        }
        PreferenceStore.setXdrEnrollMethod(FirebaseTracker.EnrollMethod.MDM.name());
    }
}
