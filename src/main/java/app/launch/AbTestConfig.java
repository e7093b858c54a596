/*
 * Reads A/B test flags from Firebase Remote Config and keeps them in two places: string values in
 * the static stringValues map, and booleans, longs, the merged blocked-app set and the supper key
 * in the MMKV store abTestPrefs. fetchRemoteConfig builds an instance, and the constructor applies
 * a one-hour minimum fetch interval, sets XML defaults and snapshots string values. It then calls
 * startFetch, whose fetchAndActivate completion goes through notifyFetchResult to the anonymous
 * callback. On success that callback re-reads every key, persists the typed values and stores the
 * merged blocked apps. The static getters only read abTestPrefs, so they return stored or default
 * values even before any fetch finishes.
 */
package app.launch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tencent.mmkv.MMKV;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AbTestConfig {
    /**
     * Shared by every static getter and setter and persisted across runs, so values from a
     * previous successful fetch stay available before a new one completes.
     */
    public static final MMKV abTestPrefs = MMKV.mmkvWithID("abtest_preference");
    private static final String KEY_BLOCK_ECPT_DNS_APP = "block_ecpt_dns";
    private static final String KEY_VPN_BLACK_APPS_DFT = "vpn_black_apps_dft";
    private static final String KEY_VPN_BLACK_APPS_ADD = "vpn_black_apps_add";
    private static final String KEY_SUPPER_KEY  = "supper_key";
    private static final String KEY_WRS_CHK_ONLY_KNOWN_HOST = "wrs_chk_only_known_host";
    private static final String KEY_IGNORE_BATTERY_OPT = "ignore_battery_opt";
    private static final String KEY_VPN_AUTO_RECONNECT = "vpn_auto_reconnect";

    /**
     * These keys are held only in memory in stringValues; onSuccess persists just the merged
     * blocked-app set and the supper key derived from them.
     */
    public static final String[] stringKeys = new String[]{
            KEY_SUPPER_KEY,
            KEY_VPN_BLACK_APPS_DFT,
            KEY_VPN_BLACK_APPS_ADD
    };

    /**
     * onSuccess reads each of these with getBoolean and writes it to abTestPrefs under the same
     * key name.
     */
    public static final String[] booleanKeys = new String[]{
            KEY_IGNORE_BATTERY_OPT,
            KEY_WRS_CHK_ONLY_KNOWN_HOST,
            KEY_VPN_AUTO_RECONNECT
    };

    /**
     * onSuccess reads each of these with getLong and writes it to abTestPrefs under the same key
     * name.
     */
    public static final String[] longKeys = new String[]{
            KEY_BLOCK_ECPT_DNS_APP
    };

    /**
     * Static, so all AbTestConfig instances share one map; loadStringValues and onSuccess both
     * clear and refill it.
     */
    public static final Map<String, String> stringValues = new HashMap<>();
    /**
     * Stays null when getInstance throws; the constructor and startFetch skip their Firebase calls
     * in that case.
     */
    public FirebaseRemoteConfig remoteConfig = null;

    /**
     * 3600 seconds, so a fetchAndActivate within an hour of the last successful fetch is served
     * from the cached config.
     */
    public final long getMinFetchInterval() {
        long cacheExpiry = 3600;
        return cacheExpiry;
    }

    public AbTestConfig() {
        try {
            // getInstance throws IllegalStateException when no default Firebase app has been
            // initialized, and the exception is only logged here.
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (IllegalStateException e) {
            Log.error("ABTest", "FirebaseRemoteConfig.getInstance exception");
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(getMinFetchInterval())
                .build();
        if (remoteConfig != null) {
            remoteConfig.setConfigSettingsAsync(configSettings);
        }

        if (remoteConfig != null) {
            // setDefaultsAsync returns a Task that is not awaited, and loadStringValues then
            // snapshots whatever getString returns at that moment.
            remoteConfig.setDefaultsAsync(R.xml.abtest_config);
            loadStringValues();
        }
    }

    public final FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Requires remoteConfig to be non-null; the constructor calls it only after checking that.
     */
    public final void loadStringValues() {
        stringValues.clear();
        for (String key : stringKeys) {
            String value = remoteConfig.getString(key);
            Log.verbose("ABTest", "Succeeded to get config " + key + "=" + value);
            stringValues.put(key, value);
        }
    }

    public static FirebaseRemoteConfig remoteConfigOf(AbTestConfig instance) {
        return instance.getRemoteConfig();
    }

    public static String[] getStringKeys() {
        return stringKeys;
    }

    public static String[] getBooleanKeys() {
        return booleanKeys;
    }

    public static String[] getLongKeys() {
        return longKeys;
    }

    /**
     * Raw Map, so callers cast values themselves, as onSuccess does for the supper key.
     */
    public static Map getStringValues() {
        return stringValues;
    }

    /**
     * Rebuilt from stringValues on every call rather than read from the stored set.
     */
    public static Set getBlockedApps() {
        return collectBlockedApps();
    }

    public interface FetchCallback {
        void onSuccess();
        void onFailure();
    }

    public static void fetchRemoteConfig(Context context) {
        // A new instance per call re-applies settings and defaults and reloads stringValues before
        // the fetch starts.
        final AbTestConfig instance =  new AbTestConfig();
        instance.startFetch(context, new FetchCallback() {
            @Override
            public void onSuccess() {
                Log.info("ABTest", "Succeeded to fetch remote config");
                // Cleared and refilled after activation, so stringValues reflects the freshly
                // activated values, not the constructor's snapshot.
                getStringValues().clear();
                for (String key : getStringKeys()) {
                    String value = remoteConfigOf(instance).getString(key);
                    Log.verbose("ABTest", "Succeeded to fetch remote config " + key + "=" + value);
                    getStringValues().put(key, value);
                }
                for (String key : getBooleanKeys()) {
                    boolean value = remoteConfigOf(instance).getBoolean(key);
                    Log.verbose("ABTest", "Succeeded to fetch remote config " + key + "=" + value);
                    abTestPrefs.putBoolean(key, value);
                }
                for (String key : getLongKeys()) {
                    long value = remoteConfigOf(instance).getLong(key);
                    Log.verbose("ABTest", "Succeeded to fetch remote config " + key + "=" + value);
                    abTestPrefs.putLong(key, value);
                }

                // The merged default and added lists are stored under the default-list key, so
                // getStoredBlockedApps later returns the union.
                setStoredBlockedApps(getBlockedApps());
                setSupperKey((String) getStringValues().get(KEY_SUPPER_KEY));
            }

            @Override
            public void onFailure() {
                Log.warn("ABTest", "Failed to fetch remote config.");
            }
        });
    }

    public final void startFetch(Context context, final FetchCallback callback) {
        // With no Firebase instance the callback is never invoked, neither success nor failure.
        if (remoteConfig == null) return;
        Task<Boolean> fetchTask = remoteConfig.fetchAndActivate();
        if (callback != null) {
            OnCompleteListener completeListener = task -> notifyFetchResult(callback, task);
            // When the context is an Activity, the listener is scoped to it and the Task API
            // removes it when that Activity stops.
            if (context instanceof Activity) {
                fetchTask.addOnCompleteListener((Activity) context, completeListener);
            } else {
                fetchTask.addOnCompleteListener(completeListener);
            }
        }
    }

    // Entries are separated by semicolons or whitespace; "none" means no list.
    public static String[] parseAppList(String apps) {
        // A null or empty input, or "none" in any letter case, yields null rather than an empty
        // array.
        if (TextUtils.isEmpty(apps) || apps.equalsIgnoreCase("none")) return null;
        // Trimming first keeps leading or trailing whitespace from producing empty entries; for
        // example, " a; b  c " becomes ["a", "b", "c"].
        return apps.trim().split("[;\\s]+");
    }

    public static long getBlockEcptDns() {
        // Returns 0 until a fetch has stored this long.
        return abTestPrefs.getLong(KEY_BLOCK_ECPT_DNS_APP, 0);
    }

    public static String getSupperKey() {
        return abTestPrefs.getString(KEY_SUPPER_KEY, "");
    }

    public static Set<String> getStoredBlockedApps() {
        // Returns a new empty set when nothing has been stored yet.
        return abTestPrefs.getStringSet(KEY_VPN_BLACK_APPS_DFT, new HashSet<String>());
    }

    @NonNull
    public static Set<String> collectBlockedApps() {
        // Being a HashSet, it keeps one copy of an app named in both lists; for example, dft "a;b"
        // and add "b c" give {a, b, c}.
        Set<String> blockedApps = new HashSet<>();
        Map<String, String> values = AbTestConfig.stringValues;

        final String[] dftList = parseAppList(values.get(KEY_VPN_BLACK_APPS_DFT));
        if (dftList != null && dftList.length > 0) {
            blockedApps.addAll(Arrays.asList(dftList));
        }
        final String[] addList = parseAppList(values.get(KEY_VPN_BLACK_APPS_ADD));
        if (addList != null && addList.length > 0) {
            blockedApps.addAll(Arrays.asList(addList));
        }

        return blockedApps;
    }

    public static boolean isVpnAutoReconnect() {
        return abTestPrefs.getBoolean(KEY_VPN_AUTO_RECONNECT, false);
    }

    public static boolean isWrsChkOnlyKnownHost() {
        // Defaults to true when unset, unlike isVpnAutoReconnect, which defaults to false.
        return abTestPrefs.getBoolean(KEY_WRS_CHK_ONLY_KNOWN_HOST, true);
    }

    public static void notifyFetchResult(FetchCallback callback, Task task) {
        // Only the task's success is checked; the Boolean result of fetchAndActivate is ignored,
        // so onSuccess runs even when no new values were activated.
        if (task.isSuccessful()) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    public static void setSupperKey(String value) {
        abTestPrefs.putString(KEY_SUPPER_KEY, value);
    }

    public static void setStoredBlockedApps(Set<String> apps) {
        // Overwrites the whole stored set under the default-list key.
        abTestPrefs.putStringSet(KEY_VPN_BLACK_APPS_DFT, apps);
    }
}
