/*
 * Runs as the Android accessibility service and fans each event out to handler objects. Handler
 * classes are registered statically; onServiceConnected builds one instance of each by reflection,
 * passing itself and a fresh AccessibilityServiceInfo. It then records the handlers' package
 * filter, applies the info, starts a three-thread pool and broadcasts that the service is on.
 * onAccessibilityEvent copies each event for every accepting handler and runs the handler on the
 * pool, which recycles the copy afterward. onDestroy tears down the handlers and the pool and
 * broadcasts off; the static service and connected fields expose the running state to other code.
 */
package com.pelsavio.android.base.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import busevent.A11yServiceCreatedEvent;
import event.ScanRefreshEvent;

import app.zenderen.ListHelper;

import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;
import com.pelsavio.android.base.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(16)
public class TmA11yService extends AccessibilityService {
    static private final String TAG = "TmA11yService";
    /**
     * Filled in onServiceConnected and set to null in onDestroy, which onAccessibilityEvent checks
     * before dispatching.
     */
    public List<AccessibilityHandler> children = new ArrayList<>();
    /**
     * Read only in onServiceConnected, so classes registered after the service connects are not
     * instantiated for it.
     */
    public static List<Class> childClasses = new ArrayList<>();
    public static final String ACTION_ACCESSIBILITY_STATUS_CHANGED = "ACTION_ACCESSIBILITY_STATUS_CHANGED";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    /**
     * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000): the minimum gap between
     * ScanRefreshEvent posts.
     */
    public static final long A11Y_BUS_POST_DURATION = 1000 * 60 * 60 * 24;

    /**
     * Null before onServiceConnected and after onDestroy; dispatchEventAsync needs it set.
     */
    public ExecutorService executor;
    /**
     * Service-side record of filtered packages: seeded from the handlers' info and appended to by
     * addPackageNames. AccessibilityHelper.unregisterPackage reads it as the list to revoke from.
     */
    public List<String> packageNames = new ArrayList<>();
    /**
     * When true, handler packages are still recorded, but the info is applied with no package
     * filter, so events arrive from all packages.
     */
    public boolean clearPackageFilter = false;
    static public boolean connected = false;
    /**
     * Starts at -1 so the first event with a package name posts at once, since the gap already
     * exceeds a day.
     */
    public long lastBusPostTime = -1;

    /**
     * Set by whichever of onCreate, onServiceConnected or onAccessibilityEvent runs first; cleared
     * in onDestroy.
     */
    public static AccessibilityService service = null;
    public boolean splitScreenActive = false;

    /**
     * Looks up a constructor taking (AccessibilityService, AccessibilityServiceInfo) and adds the
     * new object to children. A missing constructor, a throwing constructor, or a class that is
     * not an AccessibilityHandler is logged and skipped.
     */
    public void createChild(Class cls, AccessibilityServiceInfo info) {
        try {
            Class noparams[] = {AccessibilityService.class, AccessibilityServiceInfo.class};

            Object appl[] = {this, info};
            Constructor ctor = cls.getDeclaredConstructor(noparams);
            Object object = ctor.newInstance(appl);
            children.add((AccessibilityHandler) object);
        } catch (Exception e) {
            Log.error(TAG, "create child error: " + cls);
            e.printStackTrace();
        }
    }

    /**
     * Class-level lock for additions; onServiceConnected iterates the list without it, so
     * registration belongs before the service connects.
     */
    synchronized public static void registerChildClass(Class cls) {
        childClasses.add(cls);
    }

    public static void unregisterStatusReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager
                .getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * The receiver gets EXTRA_STATUS true from onServiceConnected and false from onDestroy.
     * LocalBroadcastManager delivers only within this app's process.
     */
    public static void registerStatusReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ACCESSIBILITY_STATUS_CHANGED);
        LocalBroadcastManager
                .getInstance(context).registerReceiver(receiver, intentFilter);
    }

    public final void sendStatusBroadcast(Context context, boolean enabled) {
        Intent intent = new Intent(ACTION_ACCESSIBILITY_STATUS_CHANGED);
        intent.putExtra(EXTRA_STATUS, enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //AccessibilityEvent objects should be recycled after use.
    public static void dispatchEvent(AccessibilityHandler handler, AccessibilityEvent event, long batchId) {
        // The event is recycled only when the handler returns normally. If the handler throws, the
        // exception is printed and the event is left unrecycled.
        try {
            handler.onAccessibilityEvent(event, batchId);
            event.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * obtain makes a private copy because the system may reuse the original once
     * onAccessibilityEvent returns. The pool thread works on the copy, and dispatchEvent recycles
     * it.
     */
    public final void dispatchEventAsync(AccessibilityHandler handler, AccessibilityEvent event, long batchId) {
        AccessibilityEvent newEvent = AccessibilityEvent.obtain(event);
        executor.execute(() -> dispatchEvent(handler, newEvent, batchId));
    }

    @Override
    @TargetApi(16)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null)
            return;

        if (service == null) service = this;
        // Events without a package name are dropped, and once onDestroy has nulled children
        // nothing is dispatched.
        if (children != null && !TextUtils.isEmpty(event.getPackageName())) {

            // At most once per day, the first qualifying event tells both buses to refresh a scan.
            if (System.currentTimeMillis() - lastBusPostTime > A11Y_BUS_POST_DURATION) {
                TmBus.getDefault().post(new ScanRefreshEvent());
                TmBus2.getInstance().post(new ScanRefreshEvent());
                lastBusPostTime = System.currentTimeMillis(); //avoid post too frequently
            }

            // Each accepting handler gets its own copy, and copies run in parallel on the pool, so
            // completion order across handlers is not fixed.
            for (AccessibilityHandler handler : children)
                if (handler.needToHandleEvent(event))
                    dispatchEventAsync(handler, event, handler.getBatchId());
        }
    }

    /**
     * True if any window is the split-screen divider; the list must be non-null.
     */
    public final boolean hasSplitScreenWindow(List<AccessibilityWindowInfo> windowInfoList) {

        AccessibilityWindowInfo tempWindowInfo;
        for (AccessibilityWindowInfo windowInfo : windowInfoList) {
            tempWindowInfo = windowInfo;
            if (tempWindowInfo.getType() == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER)
                return true;
        }
        return false;
    }

    /**
     * The event is only checked for null; the answer comes from the service's current window list,
     * and the query time is logged.
     */
    public boolean checkSplitScreen(final AccessibilityEvent event)
    {
        long mTime = System.currentTimeMillis();

        if (event != null) {
            if (hasSplitScreenWindow(getWindows())) {
                Log.debug(TAG, "Split screen mode detected, time cost = " + (System.currentTimeMillis() - mTime));
                return true;
            }
            else
                Log.debug(TAG, "No split screen");
        }
        return false;

    }

    @Override
    public void onCreate() {
        // Posts A11yServiceCreatedEvent on TmBus2 when the service object is created, before the
        // system connects it.
        super.onCreate();
        if (service == null) service = this;
        Log.debug(TAG, "a11y service created");
        TmBus2.getInstance().post(new A11yServiceCreatedEvent());
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Reads system settings, not this process's state. Global accessibility must be 1, and the
     * colon-separated enabled-services list must contain "package/canonical class name", compared
     * case-insensitively. A null context, a missing setting or any other value gives false.
     */
    static public boolean isAccessibilityEnabled(Context context) {

        boolean accessibilityFound = false;
        if (context == null) {
            Log.verbose(TAG, "Context is null, MainService may be starting...");
            return accessibilityFound;
        }
        String packageName = context.getPackageName();
        String canonicalName = TmA11yService.class.getCanonicalName();

        String service = packageName + "/" + canonicalName;
        // Stays 0 when the setting is missing, which is then treated as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.verbose(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.warn(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.verbose(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.verbose(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.verbose(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.verbose(TAG, "***ACCESSIBILITY IS DISABLED***");
        }

        return accessibilityFound;
    }

    @TargetApi(16)
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        Log.info(TAG, "onServiceConnected");

        // Handlers receive this info in their constructors, and its packageNames is read back once
        // every handler is built.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        for (Class cls : childClasses)
            createChild(cls, info);

        // Records the handler packages before clearPackageFilter can null them in the info, so
        // unregisterPackage still knows them.
        if (info.packageNames != null)
            packageNames = new ArrayList<>(ListHelper.toListOrEmpty(Arrays.asList(info.packageNames)));

        if (clearPackageFilter)
            info.packageNames = null;
        // A failure is only logged; setup continues, so the pool, the broadcast and the connected
        // flag still happen.
        try {
            setServiceInfo(info);
        } catch (Exception e) {
            Log.error(TAG, "setServiceInfo error");
            e.printStackTrace();
        }
        // Three threads shared by all handlers; dispatchEventAsync submits to this pool.
        executor = Executors.newFixedThreadPool(3);

        sendStatusBroadcast(this, true);
        connected = true;
        if (service == null) service = this;
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        // Listeners hear false before the handlers are torn down.
        connected = false;
        sendStatusBroadcast(this, false);
        if (children != null) {
            // Handlers get onDestroy first; the list is then nulled so later events are ignored.
            for (AccessibilityHandler handler : children)
                handler.onDestroy();
            children.clear();
            children = null;
        }
        if (executor != null) {
            try {
                // shutdownNow interrupts running dispatches and drops queued ones, whose event
                // copies are never recycled.
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = null;
        }
        service = null;
    }

    public String[] getPackageNames() {
        // Gives the caller a new array, so changing it leaves the stored list untouched.
        return ListHelper.toListOrEmpty(packageNames).toArray(new String[]{});
    }

    /**
     * Appends info.packageNames to the stored list, then writes the whole list back into info, so
     * info ends up with every package recorded so far. The list is not deduplicated, so a package
     * already stored is appended again.
     */
    public void addPackageNames(AccessibilityServiceInfo info) {
        if (info != null && info.packageNames != null) {
            packageNames.addAll(Arrays.asList(info.packageNames));
            info.packageNames = ListHelper.toListOrEmpty(packageNames).toArray(new String[]{});
        }
    }

}
