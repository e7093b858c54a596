/*
 * Keeps per-name SharedPreferences files and a registry of those names, so that clearAll can wipe
 * every file created through this class. The constructor registers its name in the registry file
 * "perfsKey" under "Keys" before any value is read or written. Booleans are stored natively, while
 * Bundles and string sets are stored as strings produced by BundleSerializer. Each put commits at
 * once, and each call looks the preferences up by name, so the instance caches no values.
 */
package com.pelsavio.dalvavan.server.foundation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PreferenceStore {
    public Context context;
    public String prefsName;

    public static void registerKey(Context context, String prefsName) {
        // Read, add, write back: the set is saved only when the name is new, so constructing again
        // with the same name writes nothing.
        Set<String> set = loadKeys(context, new HashSet<String>());
        if (!set.contains(prefsName)) {
            set.add(prefsName);
            saveKeys(context, set);
        }
    }

    public static Set<String> loadKeys(Context context, Set<String> def) {
        SharedPreferences prefs = context.getSharedPreferences("perfsKey", Context.MODE_PRIVATE);
        String keyString = prefs.getString("Keys", null);
        Set<String> keys = null;
        if (keyString != null) {
            try {
                // If the key is absent or its value fails to deserialize, keys stays null and the
                // caller's default object is returned as is. registerKey relies on this by adding
                // to the fresh HashSet it passed.
                keys = BundleSerializer.deserialize(HashSet.class, keyString);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        if (keys == null)
            keys = def;
        return keys;
    }

    public static void clearAll(Context context) {
        Set<String> keys = loadKeys(context, new HashSet<String>());
        // Only the contents of each named file are cleared; the registry is kept, so the names
        // stay registered.
        for (String name : keys) {
            SharedPreferences.Editor pref = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            pref.clear();
            pref.commit();
        }
    }

    public static void saveKeys(Context context, Set<String> keys) {
        SharedPreferences.Editor pref = context.getSharedPreferences("perfsKey", Context.MODE_PRIVATE).edit();
        try {
            pref.putString("Keys", BundleSerializer.serialize(keys));
            pref.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PreferenceStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
        registerKey(context, prefsName);
    }

    public boolean getBoolean(String key) {
        SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public Bundle getBundle(String key) {
        SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        String bundleString = prefs.getString(key, null);
        Bundle bundle = null;
        if (bundleString != null) {
            try {
                // Any Exception from deserializing is swallowed, so this never returns null:
                // absent or unreadable data gives an empty Bundle.
                bundle = BundleSerializer.deserialize(Bundle.class, bundleString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bundle == null)
            bundle = new Bundle();
        return bundle;
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        SharedPreferences prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        String keyString = prefs.getString(key, null);
        Set<String> set = null;
        if (keyString != null) {
            try {
                // Only IOException and InstantiationException are caught here; a runtime exception
                // from deserialize reaches the caller.
                set = BundleSerializer.deserialize(HashSet.class, keyString);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        if (set == null)
            set = def;
        return set;
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor pref = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        pref.putBoolean(key, value);
        pref.commit();
    }

    public void putBundle(String key, Bundle value) throws IOException {
        SharedPreferences.Editor pref = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        // A null value removes the key. An IOException from serialize propagates before commit, so
        // the file is left unchanged.
        if (value == null)
            pref.remove(key);
        else
            pref.putString(key, BundleSerializer.serialize(value));
        pref.commit();
    }

    public void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor pref = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        try {
            // If serialize fails, nothing is committed and the failure is only printed.
            pref.putString(key, BundleSerializer.serialize(value));
            pref.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
