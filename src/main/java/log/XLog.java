/*
 * Provides a process-wide logging backend chosen once at class load: AndroidLog when
 * android.os.Build can be loaded, otherwise the base class that prints to standard output. Callers
 * reach it through getInstance, and the Android variant also exposes converters for Bundle and
 * Intent keyed by class.
 */
package log;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.bundle.BundleConverter;
import app.bundle.Converter;
import app.bundle.IntentConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XLog {

	public static final XLog INSTANCE = create();
	
	public static XLog create() {
        try {
            // Loading succeeds when android.os.Build is on the class path, and that success
            // selects the Android subclass.
            Class.forName("android.os.Build");
            return new AndroidLog();
        } catch (ClassNotFoundException cnfe) {
            return new XLog();
        }
    }

    public static XLog getInstance() {
        return INSTANCE;
    }
    
	public Map<Class<?>, Converter<?>> getEncoders() {
		// The base class offers no converters, and the returned map cannot be modified.
		return Collections.emptyMap();
	}
    
    public void logError(String message) {
        System.out.println(message);
    }

    @SuppressLint("NewApi")
    public String lineSeparator() {
        return System.lineSeparator();
    }

    public void logWarning(String message) {
        System.out.println(message);
    }
    
    public static class AndroidLog extends XLog {

        public static final Map<Class<?>, Converter<?>> encoders;

		static {
			final Map<Class<?>, Converter<?>> map = new HashMap<>();
			map.put(Bundle.class, new BundleConverter());
			map.put(Intent.class, new IntentConverter());
			// Built once when the class loads and wrapped as unmodifiable, so getEncoders returns
			// the same read-only map on every call.
			encoders = Collections.unmodifiableMap(map);
		}

		@Override
		public Map<Class<?>, Converter<?>> getEncoders() {
			return encoders;
		}

		@Override
        public void logError(String message) {
            Log.e("XLog", message);
        }

        @Override
        public String lineSeparator() {
            return System.lineSeparator();
        }

        @Override
        public void logWarning(String message) {
            Log.w("XLog", message);
        }

    }

}
