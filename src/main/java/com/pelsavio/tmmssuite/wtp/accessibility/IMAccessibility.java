/*
 * Watches supported messaging apps through accessibility events, walks the node tree of the active
 * window, pulls URLs from text nodes and sends each one for an asynchronous check. Scroll events
 * are debounced per package: sScrollEventCount counts pending scrolls, and only the delayed task
 * that brings the count to zero runs the search. Any other accepted event resets the count and
 * searches at once. Tree walks run under the class lock, which also guards the URL throttle map.
 * Two package lists are used: SUPPORT_PKG_NAMES filters incoming events, while PKG_NAMES, null
 * until setPkgNames is called, decides whether a window's nodes are searched.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.AccessibilityHandler;
import com.pelsavio.android.base.accessibility.NodeRecord;
import com.pelsavio.android.base.util.Log;

import app.config2.BaseConfig;
import app.symenix.SymeNixStore;
import app.zenderen.PackageUtil;
import url.UrlExtractor;
import app.evdevan.WtpPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMAccessibility extends BaseAccessibility implements AccessibilityHandler {
    private final static String TAG = "IMAccessibility";
    public static final int WORK_ON_SDK = 16;
    /**
     * Bit mask of the two handled event types; needToHandleEvent tests event types against it and
     * setServiceConfig subscribes to it.
     */
    private static int DEFAULT_EVENTS = TYPE_WINDOW_STATE_CHANGED | TYPE_VIEW_SCROLLED;
    /**
     * Keyed by package name joined to the URL and holds the last dispatch time; only the
     * class-locked search reads or writes it.
     */
    private static Map<String, Long> sUrlCheckedTime = new HashMap<>();
    private final static long URL_CHECK_PERIOD = 10 * 60 * 1000;  // 10 minutes, in milliseconds
    /**
     * Pending scroll events per package; changed only under the IMAccessibility class lock.
     */
    private static Map<String, Integer> sScrollEventCount = new HashMap<>();
    private final static long SCROLL_EVENT_PERIOD = 300;  // 300ms
    private ExecutorService m_Executor;

    /**
     * Static bridges that let DelayCheckEventTask reach the private instance methods.
     */
    private static int adjustScrollEventCount(IMAccessibility acc, String pkgName, int count) {
        return acc.changeScrollEventCount(pkgName, count);
    }

    private static void triggerSearchUrl(IMAccessibility acc) {
        acc.searchUrl();
    }

    public IMAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, WORK_ON_SDK);

        // The configuration is written into info before the service receives it.
        setServiceConfig(info);
        m_Service.setServiceInfo(info);

        // Pool for the delayed scroll tasks; each task holds one of its threads while it sleeps.
        m_Executor = Executors.newFixedThreadPool(10);
    }

    /**
     * isIM returns false while this is null, so no node tree is searched before setPkgNames is
     * called.
     */
    private static String[] PKG_NAMES;
    public static String PKG_NAME_WHATSAPP = "com.whatsapp";
    public static String PKG_NAME_FBMESSENGER = "com.facebook.orca";
    /**
     * Defaults to WhatsApp only; PKG_NAME_FBMESSENGER is not in it.
     */
    private static String[] SUPPORT_PKG_NAMES = { PKG_NAME_WHATSAPP};

    /**
     * Exact, case-sensitive match against PKG_NAMES; a null or empty name gives false.
     */
    public static boolean isIM(String packageName) {
        boolean ans = false;
        if (!TextUtils.isEmpty(packageName) && (PKG_NAMES != null)) {
            for (String s: PKG_NAMES) {
                if (packageName.equals(s)) {
                    ans = true;
                    break;
                }
            }
        }
        return ans;
    }

    /**
     * Changes the event filter in needToHandleEvent; the configuration already built by
     * setServiceConfig keeps the old list.
     */
    public static void setIMPkgNames(String[] names) {
        SUPPORT_PKG_NAMES = names;
    }

    public static void setPkgNames(String[] names) {
        PKG_NAMES = names;
    }

    /**
     * Adds count, positive or negative, to the package's counter, starting from 0 when absent, and
     * returns the new value; the counter may go below zero.
     */
    private int changeScrollEventCount(String pkgName, int count) {
        synchronized (IMAccessibility.class) {
            Integer value = sScrollEventCount.get(pkgName);
            if (value == null) {
                value = 0;
            }

            value += count;
            sScrollEventCount.put(pkgName, value);
            return value;
        }
    }

    private void resetScrollEventCount(String pkgName) {
        synchronized (IMAccessibility.class) {
            sScrollEventCount.put(pkgName, 0);
        }
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        // Checks run in order and stop at the first failure; the toast request is made only for
        // events that pass all of them.
        if (!super.needToHandleEvent(event)) return false;

        if (!WtpPreferences.isWrsEnabled()) {
            return false;
        }

        if (!BaseConfig.getInstance().isEnabled()) {
            return false;
        }

        int type = event.getEventType();
        // String concatenation turns a null package name into the text null instead of throwing.
        String pkgName = ""+ event.getPackageName();

        if ((type & DEFAULT_EVENTS) == 0) {
            return false;
        }

        if (!isMyPkg(pkgName, SUPPORT_PKG_NAMES)) {
            return  false;
        }

        if (!WtpPreferences.getPcFlag(pkgName)) {
            Log.error(TAG, "SafeIm "+ pkgName + " is turned off");
            return false;
        }

        // Skipped when the app is the default SMS app and SymeNix is on.
        if (PackageUtil.isDefaultSmsApp(pkgName) && SymeNixStore.isEnabled()) {
            Log.error(TAG, "fraud buster on");
            return false;
        }

        tryShowToast(pkgName);

        return true;
    }

    private void searchUrl() {
        // Class-wide lock, so the event thread and delayed tasks never walk the tree at the same
        // time.
        synchronized (IMAccessibility.class) {
            try {
                AccessibilityNodeInfo accNodeInfo = m_Service.getRootInActiveWindow();

                if (accNodeInfo != null) {
                    initializeDepth();
                    searchUrl(accNodeInfo);
                    finalizeDepth();
                    // The root is recycled here by its owner; the walk recycles only deeper nodes.
                    accNodeInfo.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void searchUrl(AccessibilityNodeInfo accNodeInfo) {
        Log.debug(TAG, "Current SearchDepth: " + getCurrentDepth());
        if (accNodeInfo != null) {
            String currentPkgName = "" + accNodeInfo.getPackageName();

            if (IMAccessibility.isIM(currentPkgName)) {
                // Breadth-first walk over node and depth pairs, with the root at depth 1.
                LinkedList<NodeRecord> accQueue = new LinkedList<>();
                accQueue.add(new NodeRecord(accNodeInfo, 1));

                while (!accQueue.isEmpty()) {
                    NodeRecord nd = accQueue.removeFirst();

                    if (nd != null) {
                        AccessibilityNodeInfo nodeInfo = nd.getNode();
                        int depth = nd.getIndex();

                        if (nodeInfo != null) {
                            // Nodes at depth 30 or more are neither searched nor expanded, which
                            // limits the walk to 29 levels; they are still recycled below.
                            if (depth < 30) {
                                searchUrlInner(nd);
                                for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                                    accQueue.add(new NodeRecord(nodeInfo.getChild(i), depth + 1));
                                }
                            }

                            // only the root will not be recycled
                            if (depth > 1) {
                                nodeInfo.recycle();
                            }
                        }
                    }
                }
            }
        }
    }

    private void searchUrlInner(NodeRecord nodeDepth) {
        if (nodeDepth != null && nodeDepth.getNode() != null) {
            String pkgName = "" + nodeDepth.getNode().getPackageName();
            if (IMAccessibility.isIM(pkgName)) {
                AccessibilityNodeInfo nodeInfo = nodeDepth.getNode();

                // Candidates are leaf nodes or TextView nodes with non-empty text that is visible
                // to the user.
                if ((nodeInfo.getChildCount() == 0 || nodeInfo.getClassName().toString().contains("TextView"))
                        && !TextUtils.isEmpty(nodeInfo.getText()) && nodeInfo.isVisibleToUser()) {
                    Rect screenBounds = new Rect();
                    nodeInfo.getBoundsInScreen(screenBounds);

                    if (nodeInfo.isVisibleToUser()) {
                        String packageName = nodeInfo.getPackageName().toString();
                        // extractUrls maps each URL to an address string, which is passed to the
                        // check along with the URL.
                        LinkedHashMap<String, String> urls = UrlExtractor.extractUrls("" + nodeInfo.getText());
                        Iterator<String> iterator = urls.keySet().iterator();

                        while (iterator.hasNext()) {
                            String url = iterator.next();
                            String address = urls.get(url);
                            Long checkedTime = sUrlCheckedTime.get(packageName + url);
                            long currentTime = System.currentTimeMillis();

                            // Example: a URL dispatched at t=0 and seen again at 300000 ms is
                            // skipped. At 600000 ms the elapsed time is no longer below the
                            // period, so the URL is sent again and its time updated.
                            if (checkedTime != null && currentTime - checkedTime < URL_CHECK_PERIOD) {
                                Log.info(TAG, url + ", elapse " + (currentTime - checkedTime));
                                continue;
                            }

                            // The time is stored before the check is sent, so the throttle applies
                            // whatever the asynchronous check returns.
                            sUrlCheckedTime.put(packageName + url, currentTime);
                            Log.info(TAG, "sendMsg2: " + url);
                            BaseConfig.getInstance().getDispatcher().checkUrlAsync(packageName, url, address, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Debounce task. Example: three scrolls within 300 ms raise the counter to 3, the tasks lower
     * it to 2, 1 and then 0, and only the last one searches. If a window change resets the counter
     * to 0 while a task waits, that task lowers it to -1 and, since the test is <= 0, still
     * searches.
     */
    public class DelayCheckEventTask implements Runnable {
        private String mPkgName;
        public DelayCheckEventTask(String pkgName) {
            super();
            mPkgName = pkgName;
        }
        @Override
        public void run() {
            try {
                Thread.sleep(SCROLL_EVENT_PERIOD);
                int count = adjustScrollEventCount(IMAccessibility.this, mPkgName, -1);
                Log.error(TAG, mPkgName + ", delayed ScrollEventCount: " + count);
                if (count <= 0) {
                    triggerSearchUrl(IMAccessibility.this);
                }
            } catch (Exception e) {
                // An interrupt from shutdownNow in onDestroy ends the sleep here, so that task
                // skips the search.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long currentThreadTimeMillis) {
        int type = event.getEventType();
        String eventType = "" + AccessibilityEvent.eventTypeToString(type);
        String pkgName = "" + event.getPackageName();
        Log.debug(TAG, "Received: " + pkgName + ", " + eventType);
    
        // Scrolls are only counted and deferred; any other accepted event resets the counter and
        // searches immediately.
        if (type == TYPE_VIEW_SCROLLED) {
            changeScrollEventCount(pkgName, 1);
            m_Executor.execute(new DelayCheckEventTask(pkgName));
        } else {
            resetScrollEventCount(pkgName);
            searchUrl();
        }
    }

    @Override
    public void onDestroy() {
        Log.error(TAG, "onDestroy");
        super.onDestroy();
        if (m_Executor != null) {
            try {
                // shutdownNow interrupts sleeping delayed tasks and drops queued ones.
                m_Executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_Executor = null;
        }
    }

    public void setServiceConfig(AccessibilityServiceInfo info) {
        // Bits are ORed in, so settings already on info are kept; FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
        // exposes views not marked important for accessibility to the node walk.
        info.eventTypes |= DEFAULT_EVENTS;
        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        preparePackage(SUPPORT_PKG_NAMES, 2, info);
    }
}
