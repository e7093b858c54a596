/*
 * Keeps web-protection and parental-control settings in one MMKV store opened as
 * "wtppc_preference", with static getters that decode a per-key default and setters that encode
 * new values. Every method reads or writes the same static prefs instance, so values written by
 * one caller are seen at once by all others. initPreferences hands the context, store name and
 * instance to FileUtil.migrateSharedPrefs. loadPcCategories turns the per-number category flags
 * into entries of the shared list CodeGroups.EMPTY_LIST. The two JNI methods only differ in the
 * integer they pass to TmmsJni.init.
 */
package app.evdevan;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni;

import app.zenderen.FileUtil;
import app.urlfilter.CodeGroups;

import java.util.List;

public class WtpPreferences {

    private static final String WTP_PC_PREFERENCES = "wtppc_preference";

    public static final String KEY_WRS_LEVEL = "wrslevel";
    public static final String KEY_WRS_STATUS = "wrsstatus";
    private static final String KEY_WRS_FILTER_UNTESTED = "wrsfilteruntested";
    public static final String KEY_PC_LEVEL = "pclevel";
    public static final String KEY_PC_STATUS = "pcstatus";

    public static final String KEY_VPN_STATUS = "vpn_status";

    private static final String KEY_WTP_PC_CUSTOM_CATEGORY_PREFIX = "pc_custom_category_";

    // MDM Priority for WTP.
    private static final String KEY_MDM_PRIORITY = "mdm_priority";

    /**
     * Opened when the class loads and shared by every method here; being public, other code can
     * read or write it directly as well.
     */
    public static MMKV prefs = MMKV.mmkvWithID(WTP_PC_PREFERENCES);

    /**
     * Returns the id unchanged, and so does pcKey, so a WRS flag and a PC flag with the same name
     * use the same stored entry.
     */
    public static String wrsKey(String id) {
        return id;
    }

    /**
     * An absent WRS flag reads false.
     */
    public static boolean getWrsFlag( String flag) {
        return prefs.decodeBool(wrsKey(flag), false);
    }

    public static String pcKey(String id) {
        return id;
    }

    /**
     * Unlike getWrsFlag, an absent PC flag reads true, so the same unset key gives false through
     * getWrsFlag and true here.
     */
    public static boolean getPcFlag(String flag) {
        return prefs.decodeBool(pcKey(flag), true);
    }

    /**
     * Defaults to 1 when never set, while getPcLevel defaults to 0.
     */
    public static int getWrsLevel() {
        return prefs.decodeInt(KEY_WRS_LEVEL, 1);
    }

    /**
     * WRS defaults to enabled, while isPcEnabled and isVpnEnabled default to disabled.
     */
    public static boolean isWrsEnabled() {
        return prefs.decodeBool(KEY_WRS_STATUS, true);
    }

    public static boolean isWrsFilterUntested() {
        return prefs.decodeBool(KEY_WRS_FILTER_UNTESTED, false);
    }

    public static int getMdmPriority() {
        return prefs.decodeInt(KEY_MDM_PRIORITY, 0);
    }

    /**
     * The key is the prefix plus the decimal category, e.g. category 12 reads
     * "pc_custom_category_12"; unset categories read false.
     */
    public static boolean isPcCustomCategory(int category) {
        return prefs.decodeBool(KEY_WTP_PC_CUSTOM_CATEGORY_PREFIX + category, false);
    }

    public static int getPcLevel() {
        return prefs.decodeInt(KEY_PC_LEVEL, 0);
    }

    public static boolean isPcEnabled() {
        return prefs.decodeBool(KEY_PC_STATUS, false);
    }

    public static boolean isVpnEnabled() {
        return prefs.decodeBool(KEY_VPN_STATUS, false);
    }

    /**
     * Runs under the list's monitor and fills it only while it is empty, so a later call after any
     * entry was added changes nothing.
     */
    public static void loadPcCategories() {
        List<Integer> categories = CodeGroups.EMPTY_LIST;
        synchronized (categories) {
            if (categories.size() == 0) {
                // Checks categories 0 through 255 inclusive, 256 lookups, adding each number whose
                // flag is true; the contains check keeps each number at most once.
                for (int i = 0; i <= 255; i++) {
                    if (isPcCustomCategory(i)) {
                        if (!CodeGroups.EMPTY_LIST.contains(i)) {
                            CodeGroups.EMPTY_LIST.add(i);
                        }
                    }
                }
            }
        }
    }

    public static void initPreferences(Context context) {
        FileUtil.migrateSharedPrefs(context, WTP_PC_PREFERENCES, prefs);
    }

    public static void setWrsLevel(int level) {
        prefs.encode(KEY_WRS_LEVEL, level);
    }

    public static void setWrsStatus(boolean enabled) {
        prefs.encode(KEY_WRS_STATUS, enabled);
    }

    public static void setWrsFilterUntested(boolean enabled) {
        prefs.encode(KEY_WRS_FILTER_UNTESTED, enabled);
    }

    public static void setMdmPriority(int priority) {
        prefs.encode(KEY_MDM_PRIORITY, priority);
    }

    public static void setVpnStatus(boolean enabled) {
        prefs.encode(KEY_VPN_STATUS, enabled);
    }

    public static void initJniBasic() {
        TmmsJni.init(2);
    }

    public static void initJniFull() {
        TmmsJni.init(4);
    }
}
