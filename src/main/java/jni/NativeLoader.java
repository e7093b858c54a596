package jni;

import android.content.Context;

/** Loads the app's native libraries by name ("mmkv" loads libmmkv.so). */
public final class NativeLoader {
    private NativeLoader() {
    }

    public static void loadLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
