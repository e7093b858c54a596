/*
 * Stores app settings and identity in two MMKV stores. The single-process "share_preference" store
 * holds most values, and the multi-process "mp_preference" store holds crash flags. Typed getters
 * and setters wrap named keys, and every put helper skips empty keys. The stored API server and
 * both email values may be held in an encoded form; they are run through CertificateEncoder.decode
 * on read when they lack "://" or "@". The device ID is resolved in a set order, MDM ID first,
 * then the stored XDR ID, then a freshly generated one that is saved for next time.
 */
package com.pelsavio.unified.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;
import com.pelsavio.unified.config.Const;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import app.zenderen.CertificateEncoder;
import app.zenderen.DeviceIdGenerator;
import app.zenderen.GlobalState;

public class PreferenceStore {
    /**
     * Both stores are opened when the class loads, so MMKV must already be initialized before this
     * class is first touched.
     */
    public static final MMKV prefs = MMKV.mmkvWithID("share_preference");
    /**
     * Multi-process mode lets the app's other processes see crash flags written here.
     */
    public static final MMKV crashPrefs = MMKV.mmkvWithID("mp_preference", MMKV.MULTI_PROCESS_MODE);

    private static final String API_SERVER = "API_SERVER";
    private static final String ERROR = "ERROR";
    private static final String EULA_ACCEPTED = "EULA_ACCEPTED";
    private static final String FCM_TOKEN = "FCM_TOKEN";
    private static final String SECURITY_FRAG_FIRST_SCAN = "SECURITY_FRAG_FIRST_SCAN";
    private static final String SECURITY_FRAG_BS_POSITION = "SECURITY_FRAG_BS_POSITION";
    private static final String MDM_DEVICE_ID = "MDM_DEVICE_ID";
    private static final String MDM_IMEI = "MDM_IMEI";
    private static final String MDM_PROVIDER = "MDM_PROVIDER";
    private static final String MDM_MODE = "MDM_MODE";
    private static final String EMAIL = "EMAIL";
    private static final String INPUT_EMAIL = "INPUT_EMAIL";
    private static final String INPUT_EMAIL_LATER = "INPUT_EMAIL_LATER";
    private static final String PRODUCT_CODE = "PRODUCT_CODE";
    private static final String TOKEN = "TOKEN";
    private static final String LAST_VERSION = "LAST_VERSION";
    private static final String PREV_VERSION = "PREV_VERSION";
    private static final String MIGRATED_LEGACY = "MIGRATED_LEGACY";
    private static final String XDR_DEVICE_ID = "XDR_DEVICE_ID";
    private static final String XDR_REFERRER_CHECKED = "XDR_REFERRER_CHECKED";
    private static final String XDR_ENROLL_METHOD = "XDR_ENROLL_METHOD";
    private static final String OS_OUT_OF_DATE = "OS_OUT_OF_DATE";
    private static final String OS_PATCH_OUT_OF_DATE = "OS_PATCH_OUT_OF_DATE";
    private static final String OS_VULNERABLE = "OS_VULNERABLE";
    private static final String UI_MODE = "UI_MODE";

    /**
     * UUID.fromString throws on null or malformed input, and that throw is what turns such input
     * into false.
     */
    public static boolean isUuid(String uuid) {
        try {
            return UUID.fromString(uuid).toString() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null input gives a new random UUID on every call. A valid UUID is returned unchanged. Any
     * other text gives a name-based UUID from its UTF-8 bytes, so the same input always maps to
     * the same UUID.
     */
    @NonNull
    public static String toUuid(String id) {
        if (id == null) {
            return UUID.randomUUID().toString();
        } else {
            String ret;
            if (isUuid(id)) {
                ret = id;
            } else {
                ret = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
            }
            return ret;
        }
    }

    /**
     * A null or empty key is silently ignored by this and the other put helpers; the get helpers
     * do no such check.
     */
    public static void putInt(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            prefs.putInt(key, value);
        }
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putString(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            prefs.putString(key, value);
        }
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putStringSet(String key, @Nullable Set<String> def) {
        if (!TextUtils.isEmpty(key)) {
            prefs.putStringSet(key, def);
        }
    }

    public static Set<String> getStringSet(String key, @Nullable Set<String> def) {
        return prefs.getStringSet(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            prefs.putBoolean(key, value);
        }
    }

    /**
     * Returns a boxed Boolean, so boolean-returning callers here unbox it.
     */
    public static Boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static String getApiServer() {
        String host = getString(PreferenceStore.API_SERVER, null);
        if (!TextUtils.isEmpty(host)) {
            try {
                if (!host.contains("://")) {
                    host = new String(CertificateEncoder.decode(host.getBytes())).trim();
                }
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return host;
    }

    public static void setApiServer(String apiServer) {
        putString(PreferenceStore.API_SERVER, apiServer);
    }

    /**
     * Crash flags use the "CRASHED_" prefix in the multi-process store and are independent of the
     * main store's keys.
     */
    public static boolean isCrashed(String key) {
        return crashPrefs.getBoolean("CRASHED_" + key, false);
    }

    public static void setCrashed(String key, boolean crashed) {
        crashPrefs.putBoolean("CRASHED_" + key, crashed);
    }

    public static void setXdrDeviceId(String deviceId) {
        putString(PreferenceStore.XDR_DEVICE_ID, deviceId);
    }

    /**
     * An MDM device ID always wins when set. Otherwise the stored XDR ID is used. With neither,
     * DeviceIdGenerator's result is saved under XDR_DEVICE_ID, so later calls return it without
     * generating again.
     */
    public static String getDeviceId() {
        String deviceId;

        deviceId = getMdmDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = getString(PreferenceStore.XDR_DEVICE_ID, null);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = DeviceIdGenerator.generate(GlobalState.getContext());
        setXdrDeviceId(deviceId);
        return deviceId;
    }

    /**
     * Any non-UUID ID is converted by toUuid and saved as the XDR ID. If that ID came from MDM,
     * getDeviceId keeps returning the MDM value, so the conversion runs again on each call.
     * Because toUuid is name-based, it gives the same UUID every time.
     */
    public static String getOrCreateXdrDeviceId() {
        String deviceId = getDeviceId();
        if (!isUuid(deviceId)) {
            deviceId = toUuid(deviceId);
            setXdrDeviceId(deviceId);
        }
        return deviceId;
    }

    public static void setEmail(String email) {
        putString(PreferenceStore.EMAIL, email);
    }

    /**
     * A stored value containing "@" is returned as is. Any other non-empty value is decoded and
     * trimmed; if decoding throws, the raw stored text is returned.
     */
    public static String getEmail() {
        String email = getString(PreferenceStore.EMAIL, null);
        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
            try {
                email = new String(CertificateEncoder.decode(email.getBytes())).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return email;
    }

    public static void setXdrReferrerChecked(boolean checked) {
        putBoolean(PreferenceStore.XDR_REFERRER_CHECKED, checked);
    }

    public static boolean isXdrReferrerChecked() {
        return getBoolean(PreferenceStore.XDR_REFERRER_CHECKED, false);
    }

    public static void setXdrEnrollMethod(String xdrEnrollMethod) {
        putString(PreferenceStore.XDR_ENROLL_METHOD, xdrEnrollMethod);
    }

    public static String getXdrEnrollMethod() {
        return getString(PreferenceStore.XDR_ENROLL_METHOD, null);
    }

    public static void setToken(String value) {
        putString(PreferenceStore.TOKEN, value);
    }

    public static String getToken(String defValue) {
        return getString(PreferenceStore.TOKEN, defValue);
    }

    public static int getUiMode() {
        return getInt(PreferenceStore.UI_MODE, 32);
    }

    public static void setError(String message) {
        putString(PreferenceStore.ERROR, message);
    }

    public static String getError() {
        return getString(PreferenceStore.ERROR, null);
    }

    /**
     * Defaults to true, so an install that never stored this key counts as accepted.
     */
    public static boolean isEulaAccepted() {
        return getBoolean(PreferenceStore.EULA_ACCEPTED, true);
    }

    public static void setEulaAccepted(boolean accepted) {
        putBoolean(PreferenceStore.EULA_ACCEPTED, accepted);
    }

    public static String getFcmToken() {
        return getString(PreferenceStore.FCM_TOKEN, null);
    }

    public static void setFcmToken(String token) {
        putString(PreferenceStore.FCM_TOKEN, token);
    }

    public static boolean isSecurityFragFirstScan() {
        return getBoolean(PreferenceStore.SECURITY_FRAG_FIRST_SCAN, true);
    }

    public static void setSecurityFragFirstScan(boolean value) {
        putBoolean(PreferenceStore.SECURITY_FRAG_FIRST_SCAN, value);
    }

    public static int getSecurityFragBsPosition() {
        return getInt(PreferenceStore.SECURITY_FRAG_BS_POSITION, 6);
    }

    public static String getMdmDeviceId() {
        return getString(PreferenceStore.MDM_DEVICE_ID, null);
    }

    /**
     * GlobalState's user ID is updated as well as the stored value, and it is updated first.
     */
    public static void setMdmDeviceId(final String deviceId) {
        GlobalState.setUserId(deviceId);
        putString(PreferenceStore.MDM_DEVICE_ID, deviceId);
    }

    public static String getMdmImei() {
        return getString(PreferenceStore.MDM_IMEI, null);
    }

    public static void setMdmImei(final String imei) {
        putString(PreferenceStore.MDM_IMEI, imei);
    }

    public static int getMdmMode() {
        return getInt(PreferenceStore.MDM_MODE, 0);
    }

    public static void setMdmMode(int mdm) {
        putInt(PreferenceStore.MDM_MODE, mdm);
    }

    public static String getMdmProvider() {
        return getString(PreferenceStore.MDM_PROVIDER, null);
    }

    public static void setMdmProvider(String provider) {
        putString(PreferenceStore.MDM_PROVIDER, provider);
    }

    /**
     * Uses the same "@" test and decode fallback as getEmail, but reads the separate INPUT_EMAIL
     * key.
     */
    public static String getInputEmail() {
        String email = getString(PreferenceStore.INPUT_EMAIL, null);
        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
            try {
                email = new String(CertificateEncoder.decode(email.getBytes())).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return email;
    }

    public static void setInputEmail(String email) {
        putString(PreferenceStore.INPUT_EMAIL, email);
    }

    public static boolean isInputEmailLater() {
        return getBoolean(PreferenceStore.INPUT_EMAIL_LATER, false);
    }

    public static void setInputEmailLater(boolean later) {
        putBoolean(PreferenceStore.INPUT_EMAIL_LATER, later);
    }

    /** One line of the stored state for the main screen's log. */
    public static String getDebugInfo() {
        return "product=" + getProductCode() + ", enroll=" + getXdrEnrollMethod() + ", version=" + getLastVersion();
    }

    public static int getLastVersion() {
        return getInt(PreferenceStore.LAST_VERSION, 0);
    }

    public static void setLastVersion(int value) {
        putInt(PreferenceStore.LAST_VERSION, value);
    }

    public static int getPrevVersion() {
        return getInt(PreferenceStore.PREV_VERSION, 0);
    }

    public static void setPrevVersion(int value) {
        putInt(PreferenceStore.PREV_VERSION, value);
    }

    public static boolean isMigratedLegacy() {
        return getBoolean(PreferenceStore.MIGRATED_LEGACY, false);
    }

    public static void setMigratedLegacy(boolean is) {
        putBoolean(PreferenceStore.MIGRATED_LEGACY, is);
    }

    public static boolean isOsOutOfDate() {
        return getBoolean(PreferenceStore.OS_OUT_OF_DATE, false);
    }

    public static void setOsOutOfDate(boolean is) {
        putBoolean(PreferenceStore.OS_OUT_OF_DATE, is);
    }

    public static boolean isOsPatchOutOfDate() {
        return getBoolean(PreferenceStore.OS_PATCH_OUT_OF_DATE, false);
    }

    public static void setOsPatchOutOfDate(boolean is) {
        putBoolean(PreferenceStore.OS_PATCH_OUT_OF_DATE, is);
    }

    public static boolean isOsVulnerable() {
        return getBoolean(PreferenceStore.OS_VULNERABLE, false);
    }

    public static void setOsVulnerable(boolean is) {
        putBoolean(PreferenceStore.OS_VULNERABLE, is);
    }

    public static void setProductCode(String productCode) {
        putString(PreferenceStore.PRODUCT_CODE, productCode);
    }

    /**
     * An empty stored code, or one that is not a ProductCode name, falls back to SAAS; valueOf
     * throws for unknown names, and that exception is caught. Uppercasing with Locale.ENGLISH
     * keeps letters like "i" from changing under device locales; for example, "saas" becomes
     * "SAAS".
     */
    public static Const.ProductCode getProductCode() {
        Const.ProductCode pc = Const.ProductCode.SAAS;
        try {
            String code = getString(PreferenceStore.PRODUCT_CODE, "").toUpperCase(Locale.ENGLISH);
            if (!TextUtils.isEmpty(code)) {
                pc = Const.ProductCode.valueOf(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pc;
    }

    /**
     * Any key can serve as a flag, and getFlag reads it as false until it is set.
     */
    public static void setFlagTrue(String flag) {
        putBoolean(flag, true);
    }

    public static boolean getFlag(String flag) {
        return getBoolean(flag, false);
    }

    /**
     * Wipes both stores, including crash flags and the saved device ID, so the next getDeviceId
     * call runs DeviceIdGenerator again.
     */
    public static void clearAll() {
        prefs.clearAll();
        crashPrefs.clearAll();
    }
}
