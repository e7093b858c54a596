/*
 * Watches accessibility events from the packages listed in IM_BLOCK_PKG_NAMES and
 * IM_CHROMETAB_PKG_NAMES and reads the URL shown in their in-app page header. When the
 * dispatcher's checkAccessibilityUrl says that URL should be blocked, it clicks the page's close
 * button and requests an asynchronous URL check that drives the block popup. needToHandleEvent
 * filters and throttles events and remembers which package last opened a PKG_NAME_CHROME_TAB page.
 * onAccessibilityEvent then calls searchUrl, which finds URL and close nodes by climbing from the
 * event source, or, for PKG_NAME_FACEBOOK and PKG_NAME_FBMESSENGER, scans the whole active window
 * breadth-first. Static sets of close-button and padlock descriptions are shared by all instances,
 * and two small LRU caches plus a package/tick pair suppress repeated checks and popups for the
 * same URL.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.AccessibilityHandler;
import com.pelsavio.android.base.accessibility.NodeRecord;
import com.pelsavio.android.base.accessibility.AccessibilityHelper;
import com.pelsavio.android.base.util.Log;

import app.config2.BaseConfig;
import app.zenderen.PackageUtil;
import app.evdevan.WtpPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.url.utils.UrlUtils;

/**
 * Handler built with the service's AccessibilityServiceInfo, because the constructor edits that
 * info and applies it with setServiceInfo.
 */
public class IMBlockAccessibility extends BaseAccessibility implements AccessibilityHandler {

    /**
     * Lowest top edge, in pixels, at which blockFacebook still accepts a text view as the address
     * bar. The constructor sets it to one third of the screen height, so a 2400 px screen gives
     * 800. It is static, so the last instance constructed sets it for all.
     */
    private static int URL_ADDRESSBAR_MAXTOP_IN_PX = 0;
    public final static int WORK_ON_SDK = 16;
    public static String PKG_NAME_FACEBOOK = "com.facebook.katana";
    public static String PKG_NAME_FACEBOOK_LITE = "com.facebook.lite";
    public static String PKG_NAME_FBMESSENGER = "com.facebook.orca";
    public static String PKG_NAME_TWITTER = "com.twitter.android";
    public static String PKG_NAME_LINE = "jp.naver.line.android";
    public static String PKG_NAME_WHATSAPP = "com.whatsapp";
    public static String PKG_NAME_HANGOUTS = "com.google.android.talk";
    public static String PKG_NAME_CHROME_TAB = "com.android.chrome";
    public static String PKG_NAME_MYMAIL = "com.my.mail";
    public static String PKG_NAME_RUMAIL = "ru.mail.mailapp";
    public static String PKG_NAME_TELEGRAM = "org.telegram.messenger";
    public static String PKG_NAME_INSTAGRAM = "com.instagram.android";
    public static String PKG_NAME_SNAPCHAT = "com.snapchat.android";
    public static String PKG_NAME_GMAIL = "com.google.android.gm";
    public static String PKG_NAME_GOOGLE_SEARCH = "com.google.android.googlequicksearchbox";
    /**
     * This mask is added to the service info in setServiceConfig, and needToHandleEvent drops any
     * event whose type is none of these three.
     */
    private static final int DEFAULT_EVENTS = (AccessibilityHelper.TYPE_WINDOW_STATE_CHANGED |
            AccessibilityHelper.TYPE_VIEW_FOCUSED |
            AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED);
    /**
     * Packages whose in-app pages are found through the PKG_NAME_CHROME_TAB view ids. Events from
     * them set mPkgBeforeChromeTab, so later PKG_NAME_CHROME_TAB events are checked on their
     * behalf. onAccessibilityEvent never searches them directly, because they are not in
     * IM_BLOCK_PKG_NAMES.
     */
    private static String IM_CHROMETAB_PKG_NAMES[] = {IMBlockAccessibility.PKG_NAME_TWITTER,
            IMBlockAccessibility.PKG_NAME_FACEBOOK_LITE,
            IMBlockAccessibility.PKG_NAME_GMAIL,
            IMBlockAccessibility.PKG_NAME_MYMAIL,
            IMBlockAccessibility.PKG_NAME_RUMAIL,
            IMBlockAccessibility.PKG_NAME_GOOGLE_SEARCH,
            IMBlockAccessibility.PKG_NAME_TELEGRAM,
            IMBlockAccessibility.PKG_NAME_HANGOUTS};
    /**
     * Packages whose events reach searchUrl. PKG_NAME_CHROME_TAB is included so its events are
     * handled on behalf of mPkgBeforeChromeTab; getSupportedApps removes it again.
     */
    private static String IM_BLOCK_PKG_NAMES[] = {IMBlockAccessibility.PKG_NAME_LINE,
            IMBlockAccessibility.PKG_NAME_INSTAGRAM,
            IMBlockAccessibility.PKG_NAME_FACEBOOK,
            IMBlockAccessibility.PKG_NAME_SNAPCHAT,
            IMBlockAccessibility.PKG_NAME_CHROME_TAB,
            IMBlockAccessibility.PKG_NAME_FBMESSENGER};
    /**
     * hasStatusButtonInner matches the content description of this view against sStatusStrList.
     */
    public static final String CHROME_TAB_PADLOCK_ID = "com.android.chrome:id/security_button";
    public static final String CHROME_TAB_CLOSE_ID = "com.android.chrome:id/close_button";
    /**
     * getCloseNodesInner tries these two ids in order and keeps the first that finds any node.
     */
    private static final String LINE_CLOSE_ID[] = {"jp.naver.line.android:id/iab_header_close_image", "jp.naver.line.android:id/iab_header_close"};
    private static final List<String> INSTAGRAM_CLOSE_ID = new ArrayList<>(Arrays.asList("com.instagram.android:id/close_button", "com.instagram.android:id/ig_browser_close_button"));
    /**
     * getUrlNodesInner tries these ids in order, like INSTAGRAM_CLOSE_ID.
     */
    private static final List<String> INSTAGRAM_URL_ID = new ArrayList<>(Arrays.asList("com.instagram.android:id/text_subtitle", "com.instagram.android:id/ig_browser_text_subtitle"));
    private static final String FACEBOOK_CLOSE_ID = "com.facebook.katana:id/close_button";
    private static final String SNAPCHAT_CLOSE_ID = "com.snapchat.android:id/close_arrow_button";
    private static final String FACEBOOK_LITE_CLOSE_ID = "com.facebook.lite:id/close_button";
    private static final String TAG = "IMBlockAccessibility";
    /**
     * Together with MAX_CONTENT_CHANGED_HANDLED, this passes at most 3 content-changed events
     * while each arrives within 300 ms of the last one passed; a longer gap restarts the count.
     */
    private static final int CONTENT_CHANGED_RESET_PERIOD = 300;    // 300 ms
    private static final int MAX_CONTENT_CHANGED_HANDLED = 3;
    /**
     * Phrases that mark a padlock description as secure. The set is static, so each new instance
     * re-adds the same literals and the set drops the duplicates.
     */
    private static Set<String> sStatusStrList = null;
    /**
     * Content descriptions accepted as a close button in blockFacebook. Filled with literals in
     * initStringList, then with the upper-cased close_button string looked up in sVendingRes.
     */
    private static Set<String> sCloseBrowserStrList = null;
    /**
     * Resources of the PKG_NAME_FACEBOOK package, loaded by the thread that initStringList starts.
     * It can still be null when onAccessibilityEvent calls addStringById after a locale change.
     */
    private static Resources sVendingRes = null;
    /**
     * This window is used twice: checkIMBlock skips a known URL when the same package was checked
     * within it, and checkToShowBlockPopup allows one popup per URL within it.
     */
    private static long SAME_URL_BLOCK_CHECK_PERIOD = 700; // 700 ms
    /**
     * Package and time of the last check made while a close button was present. Both are static,
     * so all instances share them.
     */
    private static String m_lastCheckPkgName = null;
    private static Long m_lastCheckTick = 0L;
    /**
     * Time of the last content-changed event that needToHandleEvent let through;
     * m_ContentChangedHandled counts those events in the current burst.
     */
    private long m_LastContentChangedTick = 0;
    private int m_ContentChangedHandled = 0;
    /**
     * Duration of the last checkAccessibilityUrl call on this thread. checkToShowBlockPopup reads
     * it, so checkIMBlock must have run first on the same thread.
     */
    private static ThreadLocal<Long> m_queryUrlCost = new ThreadLocal<>();

    /**
     * Maps a URL to the last time it was recorded in BaseConfig. It holds 20 entries and evicts
     * the least recently used.
     */
    private LruCache<String, Long> mLastCheckedUrls = new LruCache<String, Long>(20);
    /**
     * Maps a URL to the time its popup was last requested, less the query cost; it holds 20
     * entries.
     */
    private LruCache<String, Long> mLastBlockUrls = new LruCache<String, Long>(20);

    /**
     * Last IM_CHROMETAB_PKG_NAMES package seen by needToHandleEvent. PKG_NAME_CHROME_TAB events
     * are dropped until it is set, and are then checked under this package name.
     */
    private String mPkgBeforeChromeTab = null;

    /**
     * Locale string at the last refresh of sCloseBrowserStrList; onAccessibilityEvent compares the
     * current locale against it.
     */
    private String mLastLocale = null;

    /**
     * m_Service comes from the base constructor. setServiceConfig must edit info before
     * setServiceInfo applies it, and initStringList starts a thread that reads m_Service.
     */
    public IMBlockAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, WORK_ON_SDK);
        Log.debug(TAG, "IMBlockAccessibility create");
        mLastLocale = m_Service.getResources().getConfiguration().locale.toString();
        final DisplayMetrics metrics = m_Service.getResources().getDisplayMetrics();
        // For example, heightPixels 1920 sets the limit to 640.
        URL_ADDRESSBAR_MAXTOP_IN_PX = metrics.heightPixels / 3;
        setServiceConfig(info);
        initStringList();
        m_Service.setServiceInfo(info);
        initStatusIconDescList();
    }

    /**
     * Static bridge used by the thread in initStringList to reach the private addStringById.
     */
    public static void addLocalizedString(IMBlockAccessibility accessibility, Set set, String stringId) {
        accessibility.addStringById(set, stringId);
    }

    /**
     * Looks up stringId in PKG_NAME_FACEBOOK's resources and upper-cases the result with the
     * current locale. It adds the result to set unless it is empty; a value such as "Close" is
     * stored as "CLOSE".
     */
    private void addStringById(final Set set, final String stringId) {
        String str = PackageUtil.getStringResource(PKG_NAME_FACEBOOK, sVendingRes, stringId);
        Log.verbose(TAG, "Current local:" + str);
        if (!TextUtils.isEmpty(str)) {
            str = str.toUpperCase(m_Service.getResources().getConfiguration().locale);
            if (!set.contains(str)) {
                set.add(str);
            }
        }
    }

    /**
     * Returns the shared static set itself, so callers that add to it change what blockFacebook
     * matches.
     */
    public static Set getCloseBrowserStrList() {
        return sCloseBrowserStrList;
    }

    /**
     * Called on each leaf during searchUrlInner's breadth-first scan, and closeNodes persists
     * across those calls. The first close-button leaf adds its parent to closeNodes; later
     * TextView leaves in the top third of the screen are read as the URL. Returns true when a
     * close button was clicked or the domain's getWrsFlag is set, and either result stops the
     * scan.
     */
    private boolean blockFacebook(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> closeNodes) {
        boolean bResult = false;
        String url = null;
        boolean checkIM = false;
        // A close button counts only when it is an ImageView or ImageButton whose description is
        // in sCloseBrowserStrList. Only the first one is taken, and its parent is stored so its
        // children can be searched for the button.
        if (closeNodes.size() == 0 &&
                !TextUtils.isEmpty(node.getContentDescription()) &&
                (node.getClassName().equals("android.widget.ImageView") ||
                        node.getClassName().equals("android.widget.ImageButton")) &&
                sCloseBrowserStrList.contains(node.getContentDescription())) {
            closeNodes.add(node.getParent());
        }

        // A close button must already have been seen, so URL text that comes before it in
        // breadth-first order is never checked.
        if (closeNodes.size() > 0 &&
                node.getClassName().equals("android.widget.TextView") &&
                node.isVisibleToUser()) {
            final Rect nodeBoundsOnScreen = new Rect();
            node.getBoundsInScreen(nodeBoundsOnScreen);
            // With a 640 px limit, a text view whose top is at 700 is rejected here.
            if (nodeBoundsOnScreen.top > URL_ADDRESSBAR_MAXTOP_IN_PX) {
                // text view lies below the address bar area
                return false;
            }

            // Appending "" turns a null text into the string "null" before getFirstUrl extracts a
            // URL.
            url = BrowserAccessibility.getFirstUrl(node.getText() + "");
            if (!TextUtils.isEmpty(url) && !UrlUtils.INSTANCE.isInternalUrl(url)) {
                // checkCloseBtnExist is true because closeNodes is non-empty at this point.
                checkIM = checkIMBlock(url, node.getPackageName().toString(), true);
                Log.verbose(TAG, "facebook should block: " + checkIM + "; url:" + url);
            }
        }
        // checkIM is set only when url was non-empty, so url is usable here.
        if (closeNodes.size() > 0 && checkIM) {
            String domain = getDomain(url);
            // A set getWrsFlag for the domain leaves the page open.
            boolean needToBlock = !WtpPreferences.getWrsFlag(domain);
            if (needToBlock) {
                for (AccessibilityNodeInfo nodeClose : closeNodes) {
                    // Scan the child nodes for the close button
                    int childCount = nodeClose.getChildCount();
                    // Every inspected child is recycled, and once a click happens bResult ends
                    // this child loop.
                    for (int i = 0; i < childCount; i++) {
                        AccessibilityNodeInfo child = nodeClose.getChild(i);
                        if (child != null) {
                            Log.verbose(TAG, "facebook close button found3: TEXT:" + child.getText() + ";Desc:" + child.getContentDescription() +
                                    ";" + child.getClassName());
                            // facebook close button
                            if (!TextUtils.isEmpty(child.getContentDescription()) &&
                                    (child.getClassName().equals("android.widget.ImageView") ||
                                            child.getClassName().equals("android.widget.ImageButton")) &&
                                    sCloseBrowserStrList.contains(child.getContentDescription())) {
                                Log.verbose(TAG, "facebook close button found3: perform click:");
                                child.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                bResult = true;
                            }
                            child.recycle();
                            if (bResult) {
                                break;
                            }
                        }
                    }
                }
                // The popup is requested even when no matching close child was clicked.
                checkToShowBlockPopup(url, node.getPackageName().toString());
            } else {
                Log.debug(TAG, "SafeIm " + url + " should be blocked, but user ignored");
                // Returning true ends the scan without a click or a popup.
                bResult = true;
            }
        }
        return bResult;
    }

    public static Resources getVendingRes() {
        return sVendingRes;
    }

    /**
     * Records url for pkgName in BaseConfig, skips quick repeats and otherwise asks the dispatcher
     * whether to block. It returns false without querying when the URL is already cached and the
     * same package was last checked, with a close button, less than SAME_URL_BLOCK_CHECK_PERIOD
     * ago.
     */
    private boolean checkIMBlock(String url, String pkgName, boolean checkCloseBtnExist) {
        SpecialIMManager.clearCache();

        Long millis = mLastCheckedUrls.get(url);
        long currentTick = System.currentTimeMillis();
        // Record the url and its check time, at most once per second.
        if (millis == null || currentTick < millis || currentTick - millis > 1000) {
            mLastCheckedUrls.put(url, currentTick);

            BaseConfig.getInstance().putValue(pkgName, url);
        }

        // The repeat test uses the package-wide m_lastCheckTick, not the URL's own time. With a
        // last tick of 5000 and now 5500, a known URL from the same package returns false.
        if (millis != null && (currentTick - m_lastCheckTick) < SAME_URL_BLOCK_CHECK_PERIOD &&
                !TextUtils.isEmpty(m_lastCheckPkgName) &&
                !TextUtils.isEmpty(pkgName) &&
                pkgName.equals(m_lastCheckPkgName)) {
            // same package checked again within the period
            Log.debug("duplicate url, ignore");
            return false;
        }

        // Only checks made with a close button move the repeat window, so checks without one never
        // suppress later checks.
        if (checkCloseBtnExist) {
            // only record the check when a close button is present
            m_lastCheckPkgName = pkgName;
            m_lastCheckTick = currentTick;
        } else {
            Log.debug("no CloseNode, ignore");
        }

        long tick1 = System.currentTimeMillis();
        boolean doBlock = BaseConfig.getInstance().getDispatcher().checkAccessibilityUrl(pkgName, url);
        long tick2 = System.currentTimeMillis();

        // Stored per thread for checkToShowBlockPopup to subtract.
        m_queryUrlCost.set(tick2 - tick1);

        return doBlock;
    }

    /**
     * Requests the popup for url at most once per SAME_URL_BLOCK_CHECK_PERIOD. With 20000 stored,
     * a call at 20500 returns early and a call at 20800 proceeds; a stored time later than now
     * also proceeds.
     */
    private void checkToShowBlockPopup(String url, String pkgName) {
        Long millis = mLastBlockUrls.get(url);
        long currentTick = System.currentTimeMillis();
        if (millis != null && currentTick >= millis && currentTick - millis <= SAME_URL_BLOCK_CHECK_PERIOD) {
            // popup already shown for this url within the period
            return;
        }
        Log.debug(TAG, "checkToShowBlockPopup: " + pkgName + ", " + url);

        // remember the block time, minus the time spent on the url query
        mLastBlockUrls.put(url, currentTick - m_queryUrlCost.get());

        AccessibilityHelper.sleep(200);
        BaseConfig.getInstance().getDispatcher().checkUrlAsync(pkgName,
                url, UrlUtils.INSTANCE.getScheme(url), 10);
    }

    public static void setVendingRes(Resources res) {
        IMBlockAccessibility.sVendingRes = res;
    }

    /**
     * Searches info's subtree for the package's close-button ids and, when nothing is found,
     * retries from each ancestor in turn until a match or the root. It never returns null; an
     * empty list means no close button.
     */
    private List<AccessibilityNodeInfo> getCloseNodes(AccessibilityNodeInfo info, String pkgName) {
        List<AccessibilityNodeInfo> result = new ArrayList<>();
        if (info == null) {
            return result;
        }
        // walk up through the parents until close nodes are found
        LinkedList<NodeRecord> queue = new LinkedList<>();
        // Depth 1 marks the caller's node, which stays unrecycled; each ancestor reached through
        // getParent has a greater depth and is recycled after it is searched.
        queue.add(new NodeRecord(info, 1));
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth == null) continue;
            AccessibilityNodeInfo child = nodeDepth.getNode();
            int depth = nodeDepth.getIndex();
            if (child == null) continue;
            result = getCloseNodesInner(child, pkgName);
            if (result.isEmpty()) {
                if (child.getParent() != null)
                    queue.add(new NodeRecord(child.getParent(), depth + 1));
                if (depth > 1) {
                    child.recycle();
                }
            } else {
                if (depth > 1) {
                    child.recycle();
                }
                break;
            }
        }
        // Recycles any ancestor still queued, keeping the caller's node.
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth != null && nodeDepth.getNode() != null && nodeDepth.getIndex() > 1) {
                nodeDepth.getNode().recycle();
            }
        }
        return result;
    }

    /**
     * Picks the close-button id by package, with PKG_NAME_LINE and PKG_NAME_INSTAGRAM trying two
     * ids in order. IM_CHROMETAB_PKG_NAMES packages and PKG_NAME_CHROME_TAB use
     * CHROME_TAB_CLOSE_ID; other packages, including PKG_NAME_FACEBOOK, get an empty list.
     */
    private List<AccessibilityNodeInfo> getCloseNodesInner(AccessibilityNodeInfo info, String pkgName) {
        List<AccessibilityNodeInfo> list1 = null;
        if (pkgName.equals(PKG_NAME_LINE)) {
            for (String id : LINE_CLOSE_ID) {
                list1 = info.findAccessibilityNodeInfosByViewId(id);
                if (list1 != null && list1.size() > 0) {
                    break;
                }
            }
        } else if (pkgName.equals(PKG_NAME_INSTAGRAM)) {
            for (String id : INSTAGRAM_CLOSE_ID) {
                list1 = info.findAccessibilityNodeInfosByViewId(id);
                if (list1 != null && list1.size() > 0) {
                    break;
                }
            }
        } else if (pkgName.equals(PKG_NAME_SNAPCHAT)) {
            list1 = info.findAccessibilityNodeInfosByViewId(SNAPCHAT_CLOSE_ID);
        } else if (pkgName.equals(PKG_NAME_FACEBOOK_LITE)) {
            list1 = info.findAccessibilityNodeInfosByViewId(FACEBOOK_LITE_CLOSE_ID);
        } else if (isUsingChromeTab(pkgName)) {
            list1 = info.findAccessibilityNodeInfosByViewId(CHROME_TAB_CLOSE_ID);
        } else if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
            list1 = info.findAccessibilityNodeInfosByViewId(CHROME_TAB_CLOSE_ID);
        }

        // A null or empty lookup result becomes a new empty list, which tells getCloseNodes to
        // keep climbing.
        if (list1 != null && list1.size() > 0) {
            return list1;
        }

        return new ArrayList<>();
    }

    private String getDomain(String url) {
        int pos = url.indexOf("://");
        if (pos > 0) {
            url = url.substring(pos + 3);
        }
        return url;
    }

    /**
     * Returns a new set each call: both package arrays minus PKG_NAME_CHROME_TAB.
     */
    public static HashSet<String> getSupportedApps() {
        HashSet<String> ret = new HashSet<String>();
        ret.addAll(Arrays.asList(IM_BLOCK_PKG_NAMES));
        ret.addAll(Arrays.asList(IM_CHROMETAB_PKG_NAMES));
        ret.remove(PKG_NAME_CHROME_TAB);
        return ret;
    }

    /**
     * Climbs ancestors like getCloseNodes but returns null, not an empty list, when no URL view is
     * found. searchUrl then skips its URL loop.
     */
    private List<AccessibilityNodeInfo> getUrlNodes(AccessibilityNodeInfo info, String pkgName) {
        List<AccessibilityNodeInfo> result = null;
        if (info == null) {
            return result;
        }
        // walk up through the parents until url nodes are found
        LinkedList<NodeRecord> queue = new LinkedList<>();
        queue.add(new NodeRecord(info, 1));
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth == null) continue;
            AccessibilityNodeInfo child = nodeDepth.getNode();
            int depth = nodeDepth.getIndex();
            if (child == null) continue;
            result = getUrlNodesInner(child, pkgName);
            if (result == null) {
                if (child.getParent() != null) {
                    queue.add(new NodeRecord(child.getParent(), depth + 1));
                }
                if (depth > 1) {
                    child.recycle();
                }
            } else {
                if (depth > 1) {
                    child.recycle();
                }
                break;
            }
        }
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth != null && nodeDepth.getNode() != null && nodeDepth.getIndex() > 1) {
                nodeDepth.getNode().recycle();
            }
        }
        return result;
    }

    /**
     * Instagram tries INSTAGRAM_URL_ID in order, and a package without an id here gets null.
     */
    private List<AccessibilityNodeInfo> getUrlNodesInner(AccessibilityNodeInfo info, String pkgName) {
        List<AccessibilityNodeInfo> list1 = null;
        if (pkgName.equals(PKG_NAME_LINE)) {
            list1 = info.findAccessibilityNodeInfosByViewId("jp.naver.line.android:id/iab_header_url");
        } else if (pkgName.equals(PKG_NAME_INSTAGRAM)) {
            for (String id : INSTAGRAM_URL_ID) {
                list1 = info.findAccessibilityNodeInfosByViewId(id);
                if (list1 != null && list1.size() > 0) {
                    break;
                }
            }
        } else if (pkgName.equals(PKG_NAME_SNAPCHAT)) {
            list1 = info.findAccessibilityNodeInfosByViewId("com.snapchat.android:id/url_text");
        } else if (pkgName.equals(PKG_NAME_FACEBOOK_LITE)) {
            list1 = info.findAccessibilityNodeInfosByViewId("com.facebook.lite:id/text_subtitle");
        } else if (isUsingChromeTab(pkgName)) {
            list1 = info.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
        } else if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
            list1 = info.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
        }

        if (list1 != null && list1.size() > 0) {
            return list1;
        }
        return null;
    }

    /**
     * Returns 0 when no padlock view exists in info's subtree or in any ancestor. It returns 1
     * when a padlock's description contains a phrase from sStatusStrList, and 2 when padlocks
     * exist but none matches. It climbs ancestors in the same way as getCloseNodes.
     */
    private int hasStatusButton(AccessibilityNodeInfo info) {
        int result = 0;
        if (info == null) {
            return result;
        }
        // walk up through the parents until a status button is found
        LinkedList<NodeRecord> queue = new LinkedList<>();
        queue.add(new NodeRecord(info, 1));
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth == null) continue;
            AccessibilityNodeInfo child = nodeDepth.getNode();
            int depth = nodeDepth.getIndex();
            if (child == null) continue;
            result = hasStatusButtonInner(child);
            if (result == 0) {
                AccessibilityNodeInfo parent = child.getParent();
                if (parent != null) {
                    queue.add(new NodeRecord(parent, depth + 1));
                }
                if (depth > 1) {
                    child.recycle();
                }
            } else {
                if (depth > 1) {
                    child.recycle();
                }
                break;
            }
        }
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth != null && nodeDepth.getNode() != null && nodeDepth.getIndex() > 1) {
                nodeDepth.getNode().recycle();
            }
        }
        return result;
    }

    private int hasStatusButtonInner(AccessibilityNodeInfo info) {
        if (info == null) {
            return 0;
        }
        List<AccessibilityNodeInfo> list = info.findAccessibilityNodeInfosByViewId(CHROME_TAB_PADLOCK_ID);
        if (list != null && list.size() > 0) {
            // Starting at 2 means a padlock with no usable description still reports that a
            // padlock was found.
            int result = 2; // padlock found, connection not described as secure
            for (AccessibilityNodeInfo node : list) {
                String description = node.getContentDescription() == null ? null : node.getContentDescription().toString();
                // Nodes without a description are skipped, and so is every node while
                // sStatusStrList is null.
                if (TextUtils.isEmpty(description) || sStatusStrList == null) {
                    continue;
                }
                Log.debug("CHROME_TAB_PADLOCK_ID: description :" + description);
                for (String desc : sStatusStrList) {
                    // This is a substring test, so "Connection is secure, details" still gives 1.
                    if (description.contains(desc)) {
                        result = 1;
                        break;
                    }
                }
                // The first matching node returns at once; otherwise the result is 2 after all
                // nodes.
                if (result == 1) {
                    return result;
                }
            }
            return result;
        }
        return 0;
    }

    private void initStatusIconDescList() {
        if (sStatusStrList == null) {
            sStatusStrList = new HashSet<>();
        }
        sStatusStrList.add("Connection is secure");
        sStatusStrList.add("Die Verbindung ist sicher");
        sStatusStrList.add("La conexión es segura");
        sStatusStrList.add("La connexion est sécurisée");
        sStatusStrList.add("接続は保護されています");
        sStatusStrList.add("已建立安全連線");
        sStatusStrList.add("连接是安全的");
    }

    /**
     * Adds fixed close labels, then starts a thread that loads PKG_NAME_FACEBOOK resources into
     * sVendingRes once and adds their close_button string. Until that thread finishes,
     * blockFacebook matches the fixed labels only.
     */
    private void initStringList() {
        if (sCloseBrowserStrList == null) {
            sCloseBrowserStrList = new HashSet<>();
        }
        sCloseBrowserStrList.add("關閉瀏覽器");
        sCloseBrowserStrList.add("关闭浏览器");
        sCloseBrowserStrList.add("Close browser");
        sCloseBrowserStrList.add("ブラウザーを閉じる");
        sCloseBrowserStrList.add("Cerrar navegador");
        sCloseBrowserStrList.add("Browser schließen");
        sCloseBrowserStrList.add("Fermer le navigateur");
        sCloseBrowserStrList.add("Chiudi il browser");
        sCloseBrowserStrList.add("브라우저 닫기");
        sCloseBrowserStrList.add("Browser sluiten");
        sCloseBrowserStrList.add("Fechar browser");
        sCloseBrowserStrList.add("Закрыть браузер");
        sCloseBrowserStrList.add("Tarayıcıyı kapat");
        sCloseBrowserStrList.add("Đóng trình duyệt");
        sCloseBrowserStrList.add("Close");
        // for facebook.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getVendingRes() == null) {
                    IMBlockAccessibility.setVendingRes(PackageUtil.getPackageResources(m_Service, PKG_NAME_FACEBOOK));
                }
                IMBlockAccessibility.addLocalizedString(IMBlockAccessibility.this, getCloseBrowserStrList(), "close_button");
            }
        }).start();
    }

    /**
     * Linear scan of IM_CHROMETAB_PKG_NAMES; it returns false for PKG_NAME_CHROME_TAB, which is
     * not in that array.
     */
    public static boolean isUsingChromeTab(String pkgName) {
        for (String packageName : IM_CHROMETAB_PKG_NAMES) {
            if (packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when AccessibilityHelper reports any package of IM_CHROMETAB_PKG_NAMES in the
     * foreground.
     */
    public static boolean isUsingChromeTabPkgJustForeground() {
        for (String packageName : IM_CHROMETAB_PKG_NAMES) {
            if (AccessibilityHelper.isForeground(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For PKG_NAME_FACEBOOK and PKG_NAME_FBMESSENGER it searches the whole active window, passing
     * empty lists for blockFacebook to fill. For other packages it searches the event source with
     * the URL and close nodes found around it. Nodes it obtained are recycled afterwards, and any
     * exception is printed and swallowed.
     */
    private void searchUrl(AccessibilityEvent event) {
        try {
            String pkgName = event.getPackageName() + "";
            AccessibilityNodeInfo info = null;
            List<AccessibilityNodeInfo> urlNodes = null;
            List<AccessibilityNodeInfo> closeNodes = null;

            if (pkgName.equals(PKG_NAME_FACEBOOK) || pkgName.equals(PKG_NAME_FBMESSENGER)) {
                info = m_Service.getRootInActiveWindow();
                urlNodes = new ArrayList<>();
                closeNodes = new ArrayList<>();
            } else {
                info = event.getSource();
                if (info != null) {
                    urlNodes = getUrlNodes(info, pkgName);
                    closeNodes = getCloseNodes(info, pkgName);
                }
            }
            if (info != null) {
                // A PKG_NAME_CHROME_TAB event with no CHROME_TAB_CLOSE_ID node is not searched.
                if (pkgName.equalsIgnoreCase(PKG_NAME_CHROME_TAB) &&
                        (closeNodes == null || closeNodes.size() == 0)) {
                    Log.debug(TAG, "Chrome events without close button, maybe from browser");
                } else {
                    initializeDepth();
                    searchUrl(info, pkgName, urlNodes, closeNodes);
                    finalizeDepth();
                }

                // Recycling closeNodes also releases the parents that blockFacebook added to it.
                AccessibilityHelper.recycleNodes(urlNodes);
                AccessibilityHelper.recycleNodes(closeNodes);

                info.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Breadth-first walk over info's descendants that calls blockFacebook on each leaf with the
     * same closeNodes and stops at the first true result. Each dequeued node goes into usedNodes
     * for recycling at the end, except the depth-1 root, which belongs to the caller.
     */
    private boolean searchUrlInner(AccessibilityNodeInfo info, String pkgName,
                                   List<AccessibilityNodeInfo> closeNodes) {
        boolean bResult = false;
        if (info == null) {
            return bResult;
        }
        // breadth-first walk over the descendants
        LinkedList<NodeRecord> queue = new LinkedList<>();
        LinkedList<NodeRecord> usedNodes = new LinkedList<>();
        queue.add(new NodeRecord(info, 1));
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth == null) continue;
            AccessibilityNodeInfo child = nodeDepth.getNode();
            int depth = nodeDepth.getIndex();
            if (child == null) continue;
            usedNodes.add(nodeDepth);
            // Nodes at depth 30 or more are neither tested nor expanded.
            if (depth >= 30) continue; // limit the traversal depth
            if (child.getChildCount() == 0) {
                bResult = blockFacebook(child, closeNodes);
            }
            if (bResult) break;
            for (int index = 0; index < child.getChildCount(); index++) {
                queue.add(new NodeRecord(child.getChild(index), depth + 1));
            }
        }
        // Recycles nodes that were queued but never visited, and then the loop below recycles
        // visited ones. The two lists never share a node, so none is recycled twice.
        while (!queue.isEmpty()) {
            NodeRecord nodeDepth = queue.removeFirst();
            if (nodeDepth != null && nodeDepth.getNode() != null && nodeDepth.getIndex() > 1) {
                nodeDepth.getNode().recycle();
            }
        }

        while (!usedNodes.isEmpty()) {
            NodeRecord nodeDepth = usedNodes.removeFirst();
            if (nodeDepth != null && nodeDepth.getNode() != null && nodeDepth.getIndex() > 1) {
                nodeDepth.getNode().recycle();
            }
        }
        return bResult;
    }

    /**
     * Sends launcher and system UI events to SpecialIMManager unconditionally. Events from
     * SpecialIMManager.SPECIAL_IM_SET packages go there only while that package's getPcFlag is
     * set.
     */
    private void tryDispatchEvent(AccessibilityEvent event) {
        if (event.getPackageName().equals(SpecialIMManager.DEFAULT_LAUNCHER) ||
                event.getPackageName().equals("com.android.systemui")) {
            SpecialIMManager.newEvent(event);
        } else if (SpecialIMManager.SPECIAL_IM_SET.contains(event.getPackageName().toString()) &&
                WtpPreferences.getPcFlag(event.getPackageName().toString())) {
            SpecialIMManager.newEvent(event);
        }
    }

    /**
     * Decides whether onAccessibilityEvent runs. It applies the base filter and global switches,
     * forwards events to SpecialIMManager and keeps only listed packages. It then tracks
     * mPkgBeforeChromeTab, throttles content-changed bursts and checks getPcFlag.
     * mPkgBeforeChromeTab is updated before the throttle and flag checks, so even a dropped event
     * makes its package the owner of later tab events.
     */
    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!super.needToHandleEvent(event)) return false;
        if (!WtpPreferences.isWrsEnabled()) return false;
        if (!BaseConfig.getInstance().isEnabled()) return false;
        int eventType = event.getEventType();
        String pkgName = event.getPackageName() + "";
        // A type outside DEFAULT_EVENTS, such as a click, returns false before any other step.
        if ((eventType & DEFAULT_EVENTS) == 0) {
            return false;
        }

        // Runs before the package filter, so launcher and system UI events still reach
        // SpecialIMManager.
        tryDispatchEvent(event);

        if (!AccessibilityHelper.isMyPkg(pkgName, IM_BLOCK_PKG_NAMES) &&
                !AccessibilityHelper.isMyPkg(pkgName, IM_CHROMETAB_PKG_NAMES)) {
            return false;
        }

        if (isUsingChromeTab(pkgName) && !pkgName.equals(PKG_NAME_CHROME_TAB)) {
            mPkgBeforeChromeTab = pkgName;
        } else if (pkgName.equals(PKG_NAME_CHROME_TAB) &&
                TextUtils.isEmpty(mPkgBeforeChromeTab)) {
            Log.debug(TAG, "Received chrome tab event without PkgBeforeChromeTab");
            return false;
        }

        // Changes at 0, 100 and 200 ms pass, and one at 250 ms is dropped because the count
        // reaches 4. The tick stays at 200 on a drop, so a change at 550 ms is 350 ms later,
        // resets the count and passes.
        if (eventType == AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED) {
            if (System.currentTimeMillis() - m_LastContentChangedTick > CONTENT_CHANGED_RESET_PERIOD) {
                m_ContentChangedHandled = 0;
            }
            m_ContentChangedHandled++;
            if (m_ContentChangedHandled > MAX_CONTENT_CHANGED_HANDLED) {
                return false;
            }
            m_LastContentChangedTick = System.currentTimeMillis();
        } else {
            // Any other event type clears the count, so the next content change passes.
            m_ContentChangedHandled = 0;
        }

        // Tab events follow the flag of the package that opened the tab; other events follow their
        // own package's flag.
        if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
            if (!TextUtils.isEmpty(mPkgBeforeChromeTab) &&
                    !WtpPreferences.getPcFlag(mPkgBeforeChromeTab)) {
                Log.debug(TAG, "SafeIm Chrome tab is turned off for " + mPkgBeforeChromeTab);
                return false;
            }
        } else if (!WtpPreferences.getPcFlag(pkgName)) {
            Log.debug(TAG, "SafeIm " + pkgName + " is turned off");
            return false;
        }

        tryShowToast(pkgName);
        return true;
    }

    /**
     * Refreshes the close descriptions when the device locale changes, then searches only
     * IM_BLOCK_PKG_NAMES packages. Packages found only in IM_CHROMETAB_PKG_NAMES are handled
     * through their PKG_NAME_CHROME_TAB events.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long start) {
        AccessibilityEvent.eventTypeToString(event.getEventType());
        String pkgName = event.getPackageName() + "";

        Configuration config = m_Service.getResources().getConfiguration();
        String locale = config.locale.toString();
        // The lookup runs once per locale change, adding close_button upper-cased under the new
        // locale; entries added earlier stay in the set.
        if (!locale.equals(mLastLocale)) {
            addStringById(sCloseBrowserStrList, "close_button");
            mLastLocale = locale;
        }

        if (!AccessibilityHelper.isMyPkg(pkgName, IM_BLOCK_PKG_NAMES)) {
            return;
        }

        searchUrl(event);
    }

    @Override
    public void onDestroy() {
        Log.error(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * ORs into info the DEFAULT_EVENTS types, generic feedback and views not marked important. It
     * also registers both package arrays and SpecialIMManager.CONFIG_FOR_IM_BLOCK through
     * preparePackage. It only edits info; the constructor applies it.
     */
    public void setServiceConfig(AccessibilityServiceInfo info) {
        Log.debug(TAG, "IMBlockAccessibility setServiceConfig");

        info.eventTypes |= DEFAULT_EVENTS;
        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        preparePackage(IM_BLOCK_PKG_NAMES, 4, info);
        preparePackage(IM_CHROMETAB_PKG_NAMES, 4, info);

        preparePackage(SpecialIMManager.CONFIG_FOR_IM_BLOCK, 4, info);
    }

    /**
     * For PKG_NAME_FACEBOOK and PKG_NAME_FBMESSENGER it returns the result of searchUrlInner.
     * Otherwise it checks each TextView or EditText URL node until one is blocked, then clicks
     * each image close node and requests the popup. That branch always returns true, whether or
     * not anything was blocked.
     */
    private boolean searchUrl(AccessibilityNodeInfo info, String pkgName,
                              List<AccessibilityNodeInfo> urlNodes,
                              List<AccessibilityNodeInfo> closeNodes) {
        boolean bResult = false;
        if (info == null) {
            return bResult;
        }

        if (pkgName.equals(PKG_NAME_FACEBOOK) || pkgName.equals(PKG_NAME_FBMESSENGER)) {
            bResult = searchUrlInner(info, pkgName, closeNodes);
        } else {
            String url = null;
            boolean isCloseNodesExist = closeNodes != null && closeNodes.size() != 0;
            // PKG_NAME_CHROME_TAB events are checked under the package that opened the tab; if
            // there is none, nothing is checked.
            if (!TextUtils.isEmpty(pkgName) && pkgName.equals(PKG_NAME_CHROME_TAB)) {
                if (TextUtils.isEmpty(mPkgBeforeChromeTab)) {
                    return true;
                } else {
                    pkgName = mPkgBeforeChromeTab;
                }
            }
            // Computed once per event and applied to every URL below.
            int status = hasStatusButton(info);
            if (urlNodes != null) {
                for (AccessibilityNodeInfo node : urlNodes) {
                    if (bResult) break;

                    Log.info(TAG, node.toString());
                    String className = node.getClassName() + "";
                    if (className.contains(".TextView") || className.contains(".EditText")) {
                        if (TextUtils.isEmpty(node.getText())) {
                            // reset to enable next event
                            m_ContentChangedHandled = 0;
                            continue;
                        }
                        url = "" + node.getText();
                        String urlStr = String.valueOf(node.getText());
                        // Internal URLs are skipped before the padlock rewrite.
                        if (UrlUtils.INSTANCE.isInternalUrl(url)) continue;
                        // Ensure the padlock will cause url with https
                        if (status == 1 && !urlStr.startsWith("https://")) {
                            url = "https://" + urlStr;
                        }
                        Log.verbose(TAG, "url info:" + url + "; " + pkgName);
                        // isCloseNodesExist decides whether this check starts a new repeat window
                        // in checkIMBlock.
                        bResult = checkIMBlock(url, pkgName, isCloseNodesExist);
                        Log.debug(TAG, url + ", block: " + bResult);
                        if (bResult) {
                            break;
                        }
                    }
                }
            }

            // url holds the blocked URL, because the loop breaks right after it.
            if (bResult) {
                if (closeNodes != null && closeNodes.size() > 0) {
                    for (AccessibilityNodeInfo node : closeNodes) {
                        Log.error(TAG, node.toString());
                        // Only ImageView and ImageButton close nodes are acted on.
                        if (node.getClassName().equals("android.widget.ImageView") ||
                                node.getClassName().equals("android.widget.ImageButton")) {
                            Log.verbose(TAG, "close button found for: " + url);
                            boolean needToBlock = !WtpPreferences.getWrsFlag(getDomain(url));
                            // A set getWrsFlag for the domain leaves the page open and returns
                            // before any remaining close nodes are handled.
                            if (!needToBlock) {
                                Log.debug(TAG, "SafeIm " + url + " should be blocked, but user ignored");
                                return true;
                            }
                            // For PKG_NAME_LINE, the clickable parent is clicked before the image
                            // itself.
                            if (pkgName.equals(PKG_NAME_LINE)) {
                                AccessibilityNodeInfo nodeParent = node.getParent();
                                if (nodeParent != null) {
                                    if (nodeParent.isClickable()) {
                                        nodeParent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    }
                                    nodeParent.recycle();
                                }
                            }
                            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            // Runs once per image close node. A repeat for the same URL inside
                            // SAME_URL_BLOCK_CHECK_PERIOD returns early in checkToShowBlockPopup.
                            checkToShowBlockPopup(url, pkgName);
                        }
                    }
                }
            }
            return true;
        }
        return bResult;
    }
}
