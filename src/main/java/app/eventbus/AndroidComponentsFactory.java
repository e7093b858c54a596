/*
 * Probes the runtime through reflection for the event-bus implementation class and a live Android
 * main looper, and builds the components instance from the implementation's public no-argument
 * constructor. Each probe turns failure into false or null rather than an exception.
 */
package app.eventbus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.android.AndroidComponentsImpl;

public class AndroidComponentsFactory {
    public static boolean hasAndroidComponents() {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Reading a static field forces the implementation class to load
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * This method will only be invoked if android.os.Looper exists.
     */
    public static AndroidComponents createAndroidComponents() {
        try {
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            Constructor<?> constructor = AndroidComponentsImpl.class.getConstructor();
            return (AndroidComponents)constructor.newInstance();
        } catch (Throwable e) {
            // Catching Throwable also covers linkage errors and constructor failures, so callers
            // only ever see null.
            return null;
        }
    }

    /**
     * True if android.os.Looper.getMainLooper() does not return null.
     */
    public static boolean hasMainLooper() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            Method getMainLooperMethod = looperClass.getDeclaredMethod("getMainLooper");
            // Passing null as the receiver works because getMainLooper is static; on a plain JVM
            // the class lookup fails first and false results.
            Object mainLooper = getMainLooperMethod.invoke(null); // static method
            return mainLooper != null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

}
