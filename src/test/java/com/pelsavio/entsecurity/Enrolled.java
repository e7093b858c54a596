package com.pelsavio.entsecurity;

import android.util.Base64;

import com.pelsavio.unified.helpers.PreferenceStore;

import agent.core.AppSettings;
import app.core.AppPrefs;

/** The enrollment as registration stores it (see AppStartTest): the EULA accepted and the server's token with a future exp. */
public final class Enrolled {
    private Enrolled() {
    }

    /**
     * Enrolled with the credit the server reports as valid (licence valid and active) or not, under
     * the app's own agent, policy and licence (a test before may have left its own installed).
     */
    public static void enroll(boolean creditValid) {
        AppSettings.sUnifiedAgent.init();
        PreferenceStore.setEulaAccepted(true);
        String claims = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        PreferenceStore.setToken(Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".sig");
        AppPrefs.setCreditValid(creditValid);
    }

    /** Back to a fresh install's values (the stores are process-wide). */
    public static void unenroll() {
        AppSettings.sUnifiedAgent.init();
        PreferenceStore.setEulaAccepted(false);
        PreferenceStore.setToken("");
        AppPrefs.setCreditValid(false);
    }
}
