/*
 * Reads the install referrer through ReferrerClient and stores its key=value pairs as enrollment
 * parameters, in the same way DeepLinkHandler stores deep-link parameters. startReferrerCheck
 * calls connectReferrerClient, which creates one static client and registers the instance as its
 * listener. When setup finishes with code 0, onInstallReferrerSetupFinished fetches the referrer
 * string and passes it to processReferrer. It then logs the event and records Referrer as the
 * enroll method. processReferrer decodes and splits the string, stores each pair and marks the
 * referrer as checked.
 */
package app.launch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.entsecurity.XdrApp;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.installreferrer.ReferrerClient;
import app.installreferrer.StateListener;
import agent.core.AppSettings;
import app.token.TokenValidator;

public class ReferrerReceiver implements StateListener {

    /**
     * Static and never reset here, so after the first connection attempt any later
     * connectReferrerClient call does nothing.
     */
    public static ReferrerClient referrerClient = null;

    public static String extractReferrer(String url) {
        if (TextUtils.isEmpty(url)) return null;
        int begin = url.indexOf("referrer=");
        // Requires "referrer=" after index 0: "referrer=x" yields null, while "app?referrer=x&y=1"
        // yields "x&y=1", everything after the marker. The match is case-sensitive, unlike
        // containsReferrer.
        if (begin > 0) {
            begin += "referrer=".length();
            return url.substring(begin);
        }
        return null;
    }

    public static boolean containsReferrer(String url) {
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH).contains("referrer=");
    }

    public static void processReferrer(String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return;
        }

        if (AppSettings.sLicenseManager.isValid()) {
            Log.w("PlayClientReferrer", "already enrolled, ignore the referrer");
            return;
        }

        // Only percent-encoded input is decoded; for example, "a%3D1%26b%3D2" becomes "a=1&b=2".
        if (referrer.contains("%")) {
            try {
                final String referrerNew = URLDecoder.decode(referrer, "UTF-8");
                referrer = referrerNew;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Map<String, String> referrerMap = new HashMap<String, String>();
        // "a=1&b" maps a to "1" and b to null. "c=1=2" keeps only "1", because the value is just
        // the second split piece.
        String[] referrerArr = referrer.split("&");
        for (String part : referrerArr) {
            String[] item = part.split("=");
            if(item.length > 1) {
                referrerMap.put(item[0], item[1]);
            }else if(item.length == 1) {
                referrerMap.put(item[0], null);
            }
        }

        for (String key : referrerMap.keySet()) {
            PreferenceStore.putString(TokenValidator.normalizeKey(key), referrerMap.get(key));
            // Set inside the loop, so the checked flag is written only when at least one pair was
            // parsed, while onEnrollParamsReceived below is called either way.
            PreferenceStore.setXdrReferrerChecked(true);
            Log.w("PlayClientReferrer", key + ", " + referrerMap.get(key));
        }
        XdrApp.onEnrollParamsReceived();
    }

    public static synchronized void startReferrerCheck(Context context) {
        try {
            // A connection is skipped only when the referrer was already checked and the license
            // is valid; if either is false, it connects.
            if (!PreferenceStore.isXdrReferrerChecked() ||
                    !AppSettings.sLicenseManager.isValid()) {
                new ReferrerReceiver().connectReferrerClient(context);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public synchronized void connectReferrerClient(Context context) {
        if (referrerClient == null) {
            referrerClient = ReferrerClient.builder(context).build();
            referrerClient.startConnection(this);
        }
    }


    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.w("PlayClientReferrer", "onInstallReferrerSetupFinished: " + responseCode);
        // Only code 0 continues; any other code is just logged.
        if (responseCode == 0) {
            try {
                String referrer = referrerClient.getReferrerDetails().getInstallReferrer();
                // processReferrer runs before the enroll method is set, and the method is set even
                // when processReferrer returned early because the license was already valid.
                processReferrer(referrer);

                Log.w("PlayClientReferrer", "onInstallReferrerSetupFinished, referrer: " + referrer);
                FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_InstallRefer, referrer);
                PreferenceStore.setXdrEnrollMethod(FirebaseTracker.EnrollMethod.Referrer.name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
