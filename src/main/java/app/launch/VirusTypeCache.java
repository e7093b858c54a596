/*
 * Caches major and minor virus-type strings per threat name in a dedicated MMKV store, with
 * separate key prefixes so both types for the same name coexist.
 */
package app.launch;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class VirusTypeCache {
    public static final MMKV virusTypeStore = MMKV.mmkvWithID("virus_type_cache");

    /**
     * For threat name "X", the keys are "major_X" and "minor_X".
     */
    private static final String MAJOR_TYPE_PREFIX = "major_";
    private static final String MINOR_TYPE_PREFIX = "minor_";

    public static String getMajorType(String threatName) {
        // A null or empty name returns "" without a lookup, the same value as an unknown name.
        if (!TextUtils.isEmpty(threatName)) {
            final String key = MAJOR_TYPE_PREFIX + threatName;
            return virusTypeStore.getString(key, "");
        } else {
            return "";
        }
    }

    public static String getMinorType(String threatName) {
        if (!TextUtils.isEmpty(threatName)) {
            final String key = MINOR_TYPE_PREFIX + threatName;
            return virusTypeStore.getString(key, "");
        } else {
            return "";
        }
    }

    public static void setMajorType(String threatName, String virusType) {
        // An empty value is ignored, so these setters never replace a cached type with an empty
        // string.
        if (!TextUtils.isEmpty(threatName) && !TextUtils.isEmpty(virusType)) {
            final String key = MAJOR_TYPE_PREFIX + threatName;
            virusTypeStore.putString(key, virusType);
        }
    }

    public static void setMinorType(String threatName, String capaResult) {
        if (!TextUtils.isEmpty(threatName) && !TextUtils.isEmpty(capaResult)) {
            final String key = MINOR_TYPE_PREFIX + threatName;
            virusTypeStore.putString(key, capaResult);
        }
    }
}
