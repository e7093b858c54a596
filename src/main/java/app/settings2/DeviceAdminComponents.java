/*
 * Stores device-admin and policy values through the inherited static preference helpers, one fixed
 * key per setting. Each setter writes its key, and the getters read it back with a default used
 * when the key was never written. The two lock checks at the end read from
 * app.upload.DeviceSettings instead of this store.
 */
package app.settings2;

import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.PreferenceStore;

/**
 * Handles internal persistent settings inside the device
 */
public class DeviceAdminComponents extends PreferenceStore {

    public static void setAntiTheftEnabled(boolean value) {
        putBoolean("ANTI_THEFT_SETTING", value);

    }

    public static void setAuthCode(String value) {
        putString("AUTH_CODE", value);

    }

    public static void setCommandPollingInterval(int value) {
        putInt("POLICY_CommandPollingInterval", value);

    }

    public static void setDpmUiUnlocked(boolean value) {
        putBoolean("POLICY_DpmUiUnlocked", value);

    }

    public static void setFcmSyncWithXdr(boolean value) {
        putBoolean("FCM_SYNC_WITH_XDR", value);

    }

    public static void setLogUploadInterval(int value) {
        putInt("POLICY_LogUploadInterval", value);

    }

    public static void setPasswordComplexity(DeviceAdminHelper.PasswordComplexity value) {
        // Only the enum position is stored, so reordering PasswordComplexity constants changes
        // what previously saved values mean.
        putInt("PASSWORD_COMPLEXITY", value.ordinal());

    }

    public static void setPasswordSetting(boolean value) {
        putBoolean("PASSWORD_SETTING", value);

    }

    public static void setPushMagic(String value) {
        putString("PUSH_MAGIC", value);

    }

    public static void setUiUnlocked(boolean value) {
        putBoolean("POLICY_UiUnlocked", value);

    }
    public static void setSendLog(boolean value) {
        putBoolean("POLICY_SendLog", value);

    }

    public static void setSendWtpLog(boolean value) {
        putBoolean("POLICY_SendWtpLog", value);

    }

    public static void setUnlockToken(String value) {
        putString("UNLOCK_TOKEN", value);

    }

    public static boolean isAntiTheftEnabled() {
        // An unwritten key reads as enabled; every boolean getter in this class defaults to true
        // except isFcmSyncWithXdr.
        return getBoolean("ANTI_THEFT_SETTING", true);
    }

    public static String getAuthCode() {
        return getString("AUTH_CODE", null);

    }

    public static int getCommandPollingInterval() {
        // setCommandPollingInterval stores the int unchanged, so any policy value must already be
        // in the same unit as this default.
        return getInt("POLICY_CommandPollingInterval", 900000); // by default 15 min
    }

    public static boolean isFcmSyncWithXdr() {
        return getBoolean("FCM_SYNC_WITH_XDR", false);
    }

    public static int getLogUploadInterval() {
        return getInt("POLICY_LogUploadInterval", 900000); // by default 15 min
    }

    public static DeviceAdminHelper.PasswordComplexity getPasswordComplexity() {
        // Reads back the ordinal saved by setPasswordComplexity, or 0 when unset, and leaves the
        // int-to-enum conversion to the helper.
        return DeviceAdminHelper.policyValueToComplexity(
                getInt("PASSWORD_COMPLEXITY", 0));

    }

    public static boolean isPasswordSetting() {
        return getBoolean("PASSWORD_SETTING", true);
    }

    public static String getPushMagic() {
        // Unset reads as an empty string, not null, as does UNLOCK_TOKEN.
        return getString("PUSH_MAGIC", "");

    }

    public static boolean isSendLog () {
        return getBoolean("POLICY_SendLog", true);
    }

    public static boolean isSendWtpLog () {
        return getBoolean("POLICY_SendWtpLog", true);
    }

    public static String getUnlockToken() {
        return getString("UNLOCK_TOKEN", "");

    }

    public static boolean isDpmUiUnlocked() {
        return getBoolean("POLICY_DpmUiUnlocked", true);
    }

    public static boolean isUiUnlocked() {
        return getBoolean("POLICY_UiUnlocked", true);
    }

    /**
     * Shares AUTH_CODE with getAuthCode but returns an empty string when unset, so callers never
     * get null.
     */
    public static String getAccessToken() {
        // The enroll link's auth code (stored under AUTH_CODE) is the login password.
        return getString("AUTH_CODE", "");
    }

    public static void setAllowDpm(boolean value) {
        putBoolean("ALLOW_DPM", value);
    }

    public static void setAllFeaturesSelected(boolean value) {
        putBoolean("ALL_FEATURES_SELECTED", value);
    }

    public static void setAllFeaturesEnabled(boolean value) {
        putBoolean("ALL_FEATURES_ENABLED", value);
    }

    /** Without a policy the user may change the settings, but not the MDM settings. */
    public static boolean getDefaultAllowConfig() {
        return true;
    }

    public static boolean getDefaultAllowConfigMdm() {
        return false;
    }

    /** The policy denies users the MDM settings (Allow_Config_MDM_Settings): password and anti-theft are locked. */
    public static boolean isPolicyLocked() {
        // Locked is the negation of the MDM permission, so allowed true means unlocked.
        return !app.upload.DeviceSettings.isAllowConfigMdm();
    }

    /** The policy denies users the settings (Allow_Config_Settings): real-time scan and web guard are locked. */
    public static boolean isMalwareLocked() {
        // Locked whenever DeviceSettings reports WTP as not managed locally; the value is not read
        // from this store.
        return !app.upload.DeviceSettings.isWtpManagedLocally();
    }
}
