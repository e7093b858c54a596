/*
 * Bundles a logger with main-thread support and publishes one shared instance, decided once at
 * class load; callers check availability before using it.
 */
package app.eventbus;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

public abstract class AndroidComponents {
    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;
    public static final AndroidComponents instance;

    public AndroidComponents(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static AndroidComponents getInstance() {
        return instance;
    }

    static {
        // Null when no main looper exists or when creation fails and returns null.
        instance = (AndroidComponentsFactory.hasMainLooper() ? AndroidComponentsFactory.createAndroidComponents() : null);
    }
}
