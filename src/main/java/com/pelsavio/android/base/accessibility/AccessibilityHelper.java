/*
 * Gives accessibility handlers shared helpers: retried clicks and global actions, node recycling,
 * dp conversion, and a foreground guess based on how recently each package sent an event. It also
 * keeps a static map from package name to a bit mask of A11Y_PKG_FOR_* features. preparePackage
 * ORs bits in and adds the package to an AccessibilityServiceInfo filter; revokePackage clears
 * bits and drops the package once none remain. registerPackage and unregisterPackage wrap these
 * and push the result through TmA11yService and setServiceInfo, so m_Service must be a
 * TmA11yService. A per-thread depth counter bounds recursive searches and must be initialized on
 * each thread before use.
 */
package com.pelsavio.android.base.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@TargetApi(16)
public class AccessibilityHelper {
    /**
     * Bit masks for the features a package is registered for.
     */
    public static final int A11Y_PKG_FOR_BROWSER	= 0x0001;
    public static final int A11Y_PKG_FOR_IM			= 0x0002;
    public static final int A11Y_PKG_FOR_IM_EX		= 0x0004;
    public static final int A11Y_PKG_FOR_GOOGLEPLAY = 0x0008;
    public static final int A11Y_PKG_FOR_FORCESTOP  = 0x0010;
    public static final int A11Y_PKG_FOR_PAYGUARD	= 0x0020;
    public static final int A11Y_PKG_FOR_SMS		= 0x0040;

    /**
     * Limit used by the no-argument reachMaxDepth().
     */
    protected static final int MAX_SEARCH_DEPTH = 30;
    protected AccessibilityService m_Service;
    /**
     * Lowest SDK level at which isAvailable() returns true; the constructor always overwrites this
     * default.
     */
    protected int m_WorkOnSdk = android.os.Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Static and shared by every helper instance: package name to the OR of its feature bits.
     * Changes lock on the map itself.
     */
    private static final Map<String, Integer> sRegisteredPkgMap = new HashMap<String, Integer>();
    /**
     * get() returns null on a thread until initializeDepth() runs there, so the other depth
     * methods throw NullPointerException before that.
     */
    private ThreadLocal<Integer> m_ThreadLocalDepth = new ThreadLocal<Integer>();
    /**
     * These values mirror the AccessibilityEvent TYPE_* constants of the same names, e.g. window
     * state changed is 0x0020.
     */
    protected static int TYPE_NOTIFICATION_STATE_CHANGED = 0x0040;
    protected static int TYPE_VIEW_SCROLLED = 0x1000;
    protected static int TYPE_VIEW_TEXT_SELECTION_CHANGED = 0x2000;
    protected static int TYPE_WINDOW_STATE_CHANGED = 0x0020;
    protected static int TYPE_VIEW_CLICKED = 0x0001;
    protected static int TYPE_VIEW_FOCUSED = 0x0008;
    protected static int TYPE_WINDOW_CONTENT_CHANGED = 0x800;
    protected static int TYPE_WINDOWS_CHANGED = 0x00400000;

    /**
     * workOnSdk sets the minimum SDK checked by isAvailable and needToHandleEvent.
     */
    public AccessibilityHelper(final AccessibilityService service, int workOnSdk) {
        m_Service = service;
        m_WorkOnSdk = workOnSdk;
    }

    /**
     * Returns screen width over parent-relative width, but only when the parent bounds are wider
     * or taller than the screen bounds; otherwise it returns 1. Example: screen width 540 and
     * parent width 1080 give 0.5. A branch entered through the height test still uses the width
     * ratio.
     */
    public float getWindowScale(AccessibilityNodeInfo nodeInfo) {
        float scale = 1;
        if (nodeInfo == null) {
            return scale;
        }
        Rect rect1 = new Rect();
        nodeInfo.getBoundsInScreen(rect1);

        Rect rect2 = new Rect();
        nodeInfo.getBoundsInParent(rect2);

        // An empty rectangle could have zero width, which would make the division meaningless, so
        // the scale stays 1.
        if (rect2.isEmpty() || rect1.isEmpty()) return scale;

        if (rect2.width() > rect1.width() || rect2.height() > rect1.height()) {
            scale = (float) rect1.width() / (float) rect2.width();
        }

        return scale;
    }

    public boolean isAvailable() {
        return (Build.VERSION.SDK_INT >= m_WorkOnSdk);
    }

    /**
     * When one input is null or empty, the other is returned as is, not copied; with both null the
     * result is null. Otherwise first is copied at the combined length and second is appended,
     * e.g. lengths 2 and 3 give a new array of 5.
     */
    public static <T> T[] ArrayConcat(T[] first, T[] second) {
        if (first == null || first.length == 0)
            return second;
        if (second == null || second.length == 0)
            return first;

        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Tries ACTION_CLICK up to retryCounts times and returns true on the first success. A
     * retryCounts of 0 or less returns false without clicking. nodeInfo must not be null.
     */
    public static boolean performClick(AccessibilityNodeInfo nodeInfo, int retryCounts) {
        int clickAttempts = 0;
        boolean clickResult = false;
        while (clickResult == false && clickAttempts < retryCounts) {
            if (nodeInfo.isClickable() && nodeInfo.isEnabled()) {
                clickResult = nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                clickAttempts++;
                // Re-checking the state here avoids a 100 ms sleep when the node has just become
                // unclickable; the next pass then breaks out.
                if (clickResult == false && nodeInfo.isClickable() && nodeInfo.isEnabled()) {
                    sleep(100);
                }
            } else {
                // the node cannot be clicked, retrying would never end
                break;
            }
        }
        return clickResult;
    }

    /**
     * Same retry loop as performClick, but for service-wide actions. It also sleeps 100 ms after
     * the final failed attempt before returning false.
     */
    public boolean performGlobalAction(int action, int retryCounts) {
        int clickAttempts = 0;
        boolean clickResult = false;
        while (clickResult == false && clickAttempts < retryCounts) {
            clickResult = m_Service.performGlobalAction(action);
            clickAttempts++;
            if (clickResult == false) {
                sleep(100);
            }
        }
        return clickResult;
    }

    /**
     * Each node that throws while recycling is printed and skipped. The list is then cleared so it
     * holds no recycled nodes; null or empty lists are left alone.
     */
    public static void recycleNodes(List<AccessibilityNodeInfo> nodes) {
        if (nodes != null && nodes.size() > 0) {
            for (AccessibilityNodeInfo node : nodes) {
                try {
                    node.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            nodes.clear();
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28 px. Zero returns 0 without reading resources.
     */
    public int dp2px(float dp) {
        float px = 0;
        if (dp == 0)
            return (int)px;
        Resources resources = m_Service.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        px = dp * metrics.density + 0.5f;
        return (int)px;
    }

    /**
     * Package name to the wall-clock time of its latest event; setLastPackage writes it and
     * isForeground reads it.
     */
    private static Map<String, Long> sEventReceivedTime = new HashMap<String, Long>();

    /**
     * Stamps the event's package before accepting it, so isForeground reflects every event passed
     * here while the helper is available.
     */
    public boolean needToHandleEvent(AccessibilityEvent event) {

        if (isAvailable() == false) {
            return false;
        }

        setLastPackage(event);
        return true;
    }

    /**
     * The package map is static, so clearing it affects every helper instance.
     */
    public void onDestroy() {
        Log.error(TAG, "onDestroy");
        clearRegisteredPkgMap();
    }

    public static void setLastPackage(AccessibilityEvent event) {
        // String concatenation turns a null package name into the key "null" instead of throwing.
        String key = "" + event.getPackageName();
        sEventReceivedTime.put(key, System.currentTimeMillis());
    }

    /**
     * A package counts as foreground when its last event is less than 300 ms old. Example: last
     * event at 10000 and now 10250 gives true; now 10300 gives false. An unseen package has
     * lastTick 0 and gives false. A clock that moved backwards (curTick < lastTick) also gives
     * false.
     */
    static public boolean isForeground(String PkgName) {
        if (TextUtils.isEmpty(PkgName)) {
            return false;
        }

        long curTick = System.currentTimeMillis();
        Long time = sEventReceivedTime.get(PkgName);
        long lastTick = (time == null) ? 0 : time.longValue();

        boolean isForegroundPackage = (curTick >= lastTick) && ((curTick - lastTick) < 300);
        Log.debug(PkgName + ", lastTick: " + lastTick + ", curTick: " + curTick
                + ", foreground: " + isForegroundPackage);
        return isForegroundPackage;
    }

    /**
     * Exact, case-sensitive match. myPkgs must be non-null, and an empty pkg never matches.
     */
    public static boolean isMyPkg(String pkg, String[] myPkgs) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        for (String myPkg : myPkgs) {
            if (pkg.equals(myPkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An interruption is swallowed, and Thread.sleep has already cleared the thread's interrupted
     * status.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {

        }
    }

    /**
     * Other events give an empty list, never null. Each CharSequence in the event's text becomes
     * one string.
     */
    public static List<String> getNotificationTexts(final AccessibilityEvent event){
        List<String> excerpts = new ArrayList<>();
        Parcelable data = event.getParcelableData();
        if (data instanceof Notification){
            List<CharSequence> texts = event.getText();
            if (!texts.isEmpty() && texts.size() > 0) {
                for (CharSequence text : texts) {
                    excerpts.add(text.toString());
                }
            }
        }
        return excerpts;
    }

    private static final String TAG = "ChildAccessibility";
    //----------------------------------------------------------------
    // PUBLIC CAPABILITY ACCESS : package list managements
    //----------------------------------------------------------------
    static public void clearRegisteredPkgMap() {
        // Uses the same lock as preparePackage and revokePackage.
        synchronized (sRegisteredPkgMap) {
            if (sRegisteredPkgMap != null && sRegisteredPkgMap.size() > 0) {
                sRegisteredPkgMap.clear();
            }
        }
    }

    /**
     * Prints each mask as eight hex digits, e.g. browser plus SMS (0x0041) prints 00000041. Reads
     * the map without taking its lock.
     */
    static public void logRegisteredPkgMap() {
        for (String key : sRegisteredPkgMap.keySet()) {
            Log.warn(TAG, String.format(Locale.ENGLISH, "Registered: %s, %08X", key, sRegisteredPkgMap.get(key)));
        }
    }

    /**
     * Logs the package filter the system currently holds for this service. A null array means no
     * filter and logs nothing.
     */
    public void logCurrentPackages() {
        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info == null) {
            return;
        }
        if (info.packageNames != null && info.packageNames.length > 0) {
            for (String pkg : info.packageNames) {
                Log.error(TAG, "Current: " + pkg);
            }
        }
    }

    /**
     * For each package, the mask is merged into the map and added to the live service info. The
     * info's packages are then merged into TmA11yService's list, and the info is written back. A
     * cast failure throws ClassCastException when m_Service is not a TmA11yService.
     */
    public void registerPackage(Collection<String> pkgs, int mask) {
        if (pkgs == null || pkgs.isEmpty())
            return;

        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info == null)
            return;

        for (String pkg : pkgs) {
            preparePackage(pkg, mask, info);
        }

        ((TmA11yService)m_Service).addPackageNames(info);

        // setServiceInfo replaces the service's whole configuration, so the new filter applies
        // only from here.
        m_Service.setServiceInfo(info);
    }

    /**
     * Clears mask bits for every package the service has recorded. Packages left with no bits are
     * dropped from the filter before the info is reapplied.
     */
    public void unregisterPackage(int mask) {
        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info == null)
            return;

        // Starts from the service's stored list rather than the system's current filter.
        info.packageNames = ((TmA11yService)m_Service).getPackageNames();

        // The for-each reads the array once, so revokePackage can replace info.packageNames during
        // the loop without disturbing it.
        for (String key : info.packageNames) {
            revokePackage(key, mask, info);
        }

        ((TmA11yService)m_Service).addPackageNames(info);

        m_Service.setServiceInfo(info);
    }

    /**
     * Null info, an empty package or a zero mask is ignored. Masks accumulate: 0x0001 then 0x0040
     * leaves 0x0041. The package goes through a set, so it appears in the filter once; the array's
     * previous order is not kept.
     */
    public void preparePackage(final String pkg, int mask, AccessibilityServiceInfo info) {
        if (info == null || TextUtils.isEmpty(pkg) || mask == 0) {
            return;
        }

        synchronized (sRegisteredPkgMap) {
            Integer registered = sRegisteredPkgMap.get(pkg);
            sRegisteredPkgMap.put(pkg, registered == null ? mask : (registered | mask));
        }

        Set<String> pkgSet = new HashSet<String>();
        if (info.packageNames != null && info.packageNames.length > 0) {
            pkgSet = new HashSet<String>(Arrays.asList(info.packageNames));
        }
        pkgSet.add(pkg);
        info.packageNames = pkgSet.toArray(new String[]{});
    }

    /**
     * Clears mask bits from a known package; unknown packages are ignored. Example: stored 0x0041
     * with mask 0x0001 leaves 0x0040 and the package stays in the filter. Mask 0x0041 leaves 0,
     * which removes it from both the map and info.packageNames. If info has no filter array, the
     * map is not touched either.
     */
    public void revokePackage(final String pkg, int mask, AccessibilityServiceInfo info) {
        if (info == null || info.packageNames == null || info.packageNames.length == 0) {
            return;
        }
        synchronized (sRegisteredPkgMap) {
            Integer registered = sRegisteredPkgMap.get(pkg);
            if (registered == null) {
                return;
            }
            int revoke = registered & ~mask;
            if (revoke == 0) {
                sRegisteredPkgMap.remove(pkg);

                Set<String> pkgSet = new HashSet<String>(Arrays.asList(info.packageNames));
                pkgSet.remove(pkg);
                info.packageNames = pkgSet.toArray(new String[] {});
            } else {
                sRegisteredPkgMap.put(pkg, revoke);
            }
        }
    }

    /**
     * Each entry still passes the single-package checks, so empty names are skipped one by one.
     */
    public void preparePackage(final String[] pkgs, int mask, AccessibilityServiceInfo info) {
        if (pkgs == null || pkgs.length == 0) {
            return;
        }
        for (String pkg : pkgs) {
            preparePackage(pkg, mask, info);
        }
    }

    /**
     * Collection form of the array overload, with the same per-entry checks.
     */
    public void preparePackage(final Collection<String> pkgs, int mask, AccessibilityServiceInfo info) {
        if (pkgs == null || pkgs.isEmpty()) {
            return;
        }
        for (String pkg : pkgs) {
            preparePackage(pkg, mask, info);
        }
    }

    /**
     * Package to the day its toast was first allowed, stored as year * 1000 + day of year; day 45
     * of year Y is Y*1000+45.
     */
    protected static Map<String, Integer> sToastShowTime = new HashMap<String, Integer>();
    /**
     * Returns true only the first time a package is asked about in this process. The stored day is
     * not compared here, so later calls return false even on another day.
     */
    public static boolean shouldShowToast(String pkg) {
        Integer lastShowTime = sToastShowTime.get(pkg);
        if (lastShowTime == null) {
            Calendar cal = Calendar.getInstance();
            int currentTime = cal.get(Calendar.YEAR);
            currentTime *= 1000;
            currentTime += cal.get(Calendar.DAY_OF_YEAR);
            sToastShowTime.put(pkg, currentTime);
            return true;
        } else {
            return false;
        }
    }

    //----------------------------------------------------------------
    // PUBLIC CAPABILITY ACCESS : stack depth management.
    //----------------------------------------------------------------
    public void initializeDepth() {
        // Must run on each thread before any other depth method.
        m_ThreadLocalDepth.set(0);
    }
    public void finalizeDepth() {
        // Drops this thread's value so a reused pool thread starts without a stale depth; call it
        // when the search ends.
        m_ThreadLocalDepth.remove();
    }
    public int getCurrentDepth() {
        return m_ThreadLocalDepth.get().intValue();
    }
    /**
     * Pair each increase with decreaseDepth on leaving that level, or the count drifts upward
     * across siblings.
     */
    public void increaseDepth() {
        m_ThreadLocalDepth.set(m_ThreadLocalDepth.get().intValue() + 1);
    }
    public void decreaseDepth() {
        m_ThreadLocalDepth.set(m_ThreadLocalDepth.get().intValue() - 1);
    }
    /**
     * True once the depth reaches the limit, e.g. depth 30 with the default limit, so a search can
     * stop descending there.
     */
    public boolean reachMaxDepth(int maxDepth) {
        return (getCurrentDepth() >= maxDepth);
    }
    public boolean reachMaxDepth() {
        return reachMaxDepth(MAX_SEARCH_DEPTH);
    }
}
