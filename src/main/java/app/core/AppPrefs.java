/*
 * Static accessors over the preference store inherited from PreferenceStore, each setter and
 * getter tied to one string key with a fixed default. The two clear methods remove overlapping key
 * sets: clearSession drops only the token, error and user id, while clearAllUserData also drops
 * the MDM init token, last policy, server addresses and first-scan flag. Keys absent from both,
 * such as REGION, XDR_REGIONS, BUILD_FLAVOR and MDM_REGISTER_PATH, survive either clear. Login
 * state comes from the stored e-mail, not the token.
 */
package app.core;

import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.unified.helpers.PreferenceStore;

public class AppPrefs extends PreferenceStore {

    /**
     * Leaves the MDM init token, policy and server keys in place, unlike clearAllUserData below.
     */
    public static void clearSession() {
        prefs.remove("TOKEN")
                .remove("ERROR")
                .remove("USER_ID");
    }

    /**
     * After this call getXdrRegServer falls back to its built-in default and getMdmInitToken and
     * getLastPolicy return null.
     */
    public static void clearAllUserData() {
        prefs.remove("TOKEN")
                .remove("MDM_INIT_TOKEN")
                .remove("ERROR")
                .remove("USER_ID")
                .remove("LAST_POLICY")
                .remove("XDR_REG_SERVER")
                .remove("API_SERVER")
                .remove("SECURITY_FRAG_FIRST_SCAN");
    }

    public static boolean isLoggedIn() {
        // Null and empty e-mail both count as logged out, whatever token is stored.
        return !TextUtils.isEmpty(getEmail());
    }

    //-----------------------------------------------------------------------
    // Device name built from the user name, brand and model
    //-----------------------------------------------------------------------
    public static String getDeviceName() {
        String userName = PreferenceStore.getEmail();
        StringBuilder userInfo = new StringBuilder();
        if (!TextUtils.isEmpty(userName)) {
            // Requiring split > 0 means an e-mail with no "@" (-1) or one starting with "@" (0)
            // adds no owner prefix.
            int split = userName.indexOf("@");
            if (split > 0) userInfo.append(userName.substring(0, split)).append("'s ");
        }
        String deviceBrand = Build.BRAND;
        if (!TextUtils.isEmpty(deviceBrand)) {
            userInfo.append(deviceBrand).append(" ");
        }
        // The model is always appended, so with no e-mail and no brand the name is just the model.
        userInfo.append(Build.MODEL);
        return userInfo.toString();
    }

    public static void setBuildFlavor(String flavor) {
        putString("BUILD_FLAVOR", flavor);
    }

    public static String getBuildFlavor() {
        // Returns "pro" until a flavor has been stored.
        return PreferenceStore.getString("BUILD_FLAVOR", "pro");
    }

    public static void setCreditValid(boolean valid) {
        putBoolean("CREDIT_VALID", valid);
    }

    public static boolean isCreditValid() {
        // Defaults to true, so credit counts as valid until it is explicitly set false.
        return PreferenceStore.getBoolean("CREDIT_VALID", true);
    }

    public static void setParamAutoSet(boolean autoSet) {
        putBoolean("PARAM_AUTO_SET", autoSet);
    }

    public static boolean isParamAutoSet() {
        return PreferenceStore.getBoolean("PARAM_AUTO_SET", false);
    }

    public static void setFeedbackData(boolean isFeedbackData) {
        putBoolean("FEEDBACK_DATA", isFeedbackData);
    }

    public static void setMdmInitToken(String mdmInitToken) {
        putString("MDM_INIT_TOKEN", mdmInitToken);
    }

    public static String getMdmInitToken() {
        // Null until stored, and null again after clearAllUserData.
        return PreferenceStore.getString("MDM_INIT_TOKEN", null);
    }

    public static void setLastPolicy(String policy) {
        putString("LAST_POLICY", policy);
    }

    public static String getLastPolicy() {
        return PreferenceStore.getString("LAST_POLICY", null);
    }

    public static void setMdmRegisterPath(String path) {
        putString("MDM_REGISTER_PATH", path);
    }

    public static String getMdmRegisterPath() {
        // Falls back to "mdmtoken" when no path is stored.
        return PreferenceStore.getString("MDM_REGISTER_PATH", "mdmtoken");
    }

    public static String getToken() {
        // Passes null as the fallback, whereas getActiveToken passes the MDM init token.
        return PreferenceStore.getToken(null);
    }

    public static void setXdrRegServer(String domain) {
        putString("XDR_REG_SERVER", domain);
    }

    public static void setRegion(String region) {
        putString("REGION", region);
    }

    public static String getRegion() {
        return PreferenceStore.getString("REGION", null);
    }

    public static void setXdrRegions(String regions) {
        putString("XDR_REGIONS", regions);
    }

    public static String getXdrRegions() {
        return PreferenceStore.getString("XDR_REGIONS", null);
    }

    public static String getXdrRegServer() {
        // Used when no server is stored, including after clearAllUserData removes it.
        return PreferenceStore.getString("XDR_REG_SERVER", "https://portal.example");
    }

    /** The pattern (mars) update server the scan engine starts with; none until one is set. */
    public static String getPatternServer() {
        return PreferenceStore.getString("PATTERN_SERVER", null);
    }

    public static String getActiveToken() {
        // The MDM init token is read first and handed to getToken as the fallback value.
        return PreferenceStore.getToken(getMdmInitToken());
    }
}
