/*
 * Helpers for nested and typed Bundle writes.
 */
package com.pelsavio.dalvavan.server.foundation;

import android.os.Bundle;

public class BundleUtils {
	
	public static Bundle getOrCreateBundle(Bundle parent, String subBundleKey) {
		// Returns the live child stored in parent, so writes to it reach the parent.
		Bundle subBundle = parent.getBundle(subBundleKey);
		if(subBundle == null) {
			subBundle = new Bundle();
			parent.putBundle(subBundleKey, subBundle);
		}
		return subBundle;
	}
	
	public static boolean putValue(Bundle b, String key, Object value) {
		// Any other type, Long included, is not stored and yields false.
		if(value instanceof String)
			b.putString(key, (String) value);
		else if(value instanceof Integer)
			b.putInt(key, (Integer)value);
		else if(value instanceof Float)
			b.putFloat(key, (Float)value);
		else if(value instanceof Boolean)
			b.putBoolean(key, (Boolean)value);
		else
			return false;
		return true;
	}
}
