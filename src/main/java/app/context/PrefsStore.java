/*
 * Wraps one private SharedPreferences file per instance, with a shared instance for the file
 * "spUtils" kept in a static map. Its setters write through apply(), which updates memory at once
 * and persists in the background.
 */
package app.context;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashMap;

@SuppressLint("ApplySharedPref")
public final class PrefsStore {
    public SharedPreferences prefs;
    public static final HashMap instances = new HashMap();

    /**
     * Reads AppContextHolder's Application, so that must be set before the first instance is
     * built.
     */
    public PrefsStore(String fileName) {
        this.prefs = AppContextHolder.getApplication().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static PrefsStore getInstance() {
        PrefsStore instance = (PrefsStore) instances.get("spUtils");
        if (null == instance) {
            synchronized(PrefsStore.class) {
                // The second lookup inside the class lock keeps two threads that both saw null
                // from each building an instance.
                instance = (PrefsStore) instances.get("spUtils");
                if (null == instance) {
                    instance = new PrefsStore("spUtils");
                    instances.put("spUtils", instance);
                }
            }
        }
        return instance;
    }

    public final void clear() {
        this.prefs.edit().clear().apply();
    }

    public final void putTokenExpiration(long expiration) {
        this.prefs.edit().putLong("TM-ZTNP-TOKEN-EXPIRATION", expiration).apply();
    }
    public final void putString(@NonNull String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }

    public final void putManualStart(boolean enable) {
        this.prefs.edit().putBoolean("MANUAL-START-VPN", enable).apply();
    }
}
