/*
 * Recognizes enrollment deep links by URL prefix and turns their query parameters into stored
 * enrollment settings. handleUri passes a Uri to handleDeepLink, which does nothing once the
 * license is already valid. Otherwise it stores each query parameter under a key normalized by
 * TokenValidator, records DeepLink as the enroll method and calls XdrApp.onEnrollParamsReceived.
 */
package app.launch;

import android.net.Uri;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.XdrApp;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.UrlQueryParser;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import agent.core.AppSettings;
import app.token.TokenValidator;

public class DeepLinkHandler {
    public static boolean isDeepLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Lowercasing with a fixed English locale makes the prefix checks case-insensitive and
        // keeps them from depending on the device locale.
        String target = url.toLowerCase(Locale.ENGLISH);
        return target.startsWith("tmxdr://") ||
                target.startsWith("tmmobile://") ||
                target.startsWith("https://assessment.vendor.example") ||
                target.startsWith("https://wfbs");
    }

    public static void handleUri(Uri data) {
        if (data != null) {
            String url = data.toString();
            handleDeepLink(url);
        }
    }

    public static void handleDeepLink(String url) {
        try {
            Log.debug("DeepLink", "DeepLink: " + url);
            if (isDeepLink(url)) {
                Log.debug("DeepLink", "DeepLink: " + url);

                // Once enrolled, no parameter is stored and no product code or enroll method is
                // changed.
                if (AppSettings.sLicenseManager.isValid()) {
                    Log.warn("DeepLink", "already enrolled, ignore the deeplink");
                    return;
                }

                // This test runs on the original URL, so unlike isDeepLink it is case-sensitive.
                if (url.startsWith("https://wfbs")) {
                    PreferenceStore.setProductCode(Const.ProductCode.DALVAVAN.name());
                }

                // new URI throws URISyntaxException on illegal characters, and the catch below
                // then leaves everything unstored.
                List<UrlQueryParser.QueryParam> nvps = UrlQueryParser.parse(new URI(url), "UTF-8");
                // The enroll method and the XdrApp callback are set only when at least one query
                // parameter was parsed.
                if (nvps != null && nvps.size() > 0) {
                    for (final UrlQueryParser.QueryParam nvp : nvps) {
                        Log.debug("DeepLink","nvp.getName():" + nvp.getName());
                        Log.debug("DeepLink","nvp.getValue():" + nvp.getValue());
                        // If two parameters normalize to the same key, the later one overwrites
                        // the earlier.
                        PreferenceStore.putString(TokenValidator.normalizeKey(nvp.getName()), nvp.getValue());
                    }
                    PreferenceStore.setXdrEnrollMethod(FirebaseTracker.EnrollMethod.DeepLink.name());
                    XdrApp.onEnrollParamsReceived();
                }

            }

        } catch (Exception e) {
            // Any failure is only printed and never reaches the caller.
            e.printStackTrace();
        }
    }
}
