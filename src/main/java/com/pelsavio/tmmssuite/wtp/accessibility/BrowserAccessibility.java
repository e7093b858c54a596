package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.config2.BaseConfig;
import app.event.ValueEvent;
import app.zenderen.PackageUtil;
import app.zenderen.SleepUtil;
import app.evdevan.WtpPreferences;

import com.pelsavio.android.base.accessibility.AccessibilityHandler;
import com.pelsavio.android.base.accessibility.AccessibilityHelper;
import com.pelsavio.android.base.accessibility.NodeRecord;
import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.url.utils.UrlUtils;
import app.urlfilter.UrlPatterns;

public class BrowserAccessibility extends BaseAccessibility implements AccessibilityHandler
{

    public static final String CHROME_URL_BAR_ID = "com.android.chrome:id/url_bar";
    public static final String CHROME_STATUS_ID = "com.android.chrome:id/location_bar_status_icon";
    public static final String SAMSUNG_URL_BAR_ID = "com.sec.android.app.sbrowser:id/location_bar_edit_text";
    public static final String SAMSUNG_STATUS_ID = "com.sec.android.app.sbrowser:id/security_button";
    public static final String CHROME_PACKAGE = "com.android.chrome";
    public static final String SAMSUNG_PACKAGE = "com.sec.android.app.sbrowser";
    private static final String TAG = "BrowserAccessibility";
    private static final Object SYNC_OBJ = new Object();
    private static final String[] IGNORED_VIEW = {"android.webkit.WebView", "android.widget.ListView"};
    private static final List<String> IGNORED_VIEW_LIST = Collections.unmodifiableList(Arrays.asList(IGNORED_VIEW));
    private static final String[] OLD_CONTENT_PROVIDER_AUTHORITIES = {
            "browser", "com.android.browser.history", "com.sec.android.app.sbrowser.browser", "com.amazon.cloud9"
    };
    private static final List<String> OLD_CONTENT_PROVIDER_AUTHORITY_LIST = Collections.unmodifiableList(Arrays.asList(OLD_CONTENT_PROVIDER_AUTHORITIES));
    private static final Pattern[] m_Patterns = {Patterns.WEB_URL, Patterns.IP_ADDRESS};
    private static final int GET_URL_FROM_AREA = 0;
    private static final int GET_URL_FROM_ID = 1;
    private static final int URL_EDIT_BOX_MARGIN_TO_RIGHT_IN_DP = 10;
    private static final int NOTIFICATION_HEIGHT_IN_DP = 12;
    private static final int URL_EDIT_BOX_TOP_IN_DP = 100;
    private static final int GET_URL_FROM_PERIOD = 7 * 24 * 3600000;
    private static Set<String> sStatusStrList = null;
    private static Set<String> sStatusStrListForSamsung = null;
    private static int NOTIFICATION_HEIGHT_IN_PX = 0;
    private static int URL_EDIT_BOX_TOP_IN_PX = 0;
    private static int URL_EDIT_BOX_MARGIN_TO_RIGHT_IN_PX = 0;
    private static int URL_EDIT_BOX_LEFT_IN_PX = 0;
    private static String m_lastUrl = null;
    private static String m_lastUrlProtocol = "unknown";
    private static String m_ValidUrlProtocol = "unknown";
    private static String m_lastFocusedUrl = null;
    private static String m_lastPkgName = null;
    private static String m_lastSentUrl = null;
    private static String m_lastSentPkgName = null;
    private static String m_lastInputUrl = null;
    private static int m_lastPadLockStatus = 0;
    private static boolean sIsChromeUrlByID = false;
    private static boolean sIsSamsungUrlByID = false;
    private static final int CONTENT_CHANGED_RESET_PERIOD = 5000;
    private static final int MAX_CONTENT_CHANGED_HANDLED = 1;
    private static final long SEND_DUP_URL_INTERVAL = 1000l;
    private static long m_lastSentTick = 0;

    private static final int DEFAULT_SEND_URL_EVENTS = AccessibilityHelper.TYPE_VIEW_TEXT_SELECTION_CHANGED
            | AccessibilityHelper.TYPE_VIEW_FOCUSED | AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED
            | AccessibilityHelper.TYPE_WINDOW_STATE_CHANGED;

    public static final int WORK_ON_SDK = Build.VERSION_CODES.JELLY_BEAN; // 4.1
    private static final Map<String, Integer> SUPPORTED_BROWSER_CHECK_URL_EVENTS = new HashMap<String, Integer>();
    private static boolean sBrowserEventChecked = false;

    private int m_ContentChangedHandled = 0;
    private long m_LastContentChangedTick = 0;
    private boolean isInMultiWindowMode = false;
    private long mLastTrackGetUrlFromTick = 0;

    public BrowserAccessibility(AccessibilityService service,
            AccessibilityServiceInfo info)
    {
        super(service, WORK_ON_SDK);

        // The dp-to-px values are static and recomputed by each new instance. The left limit is
        // half the display width.
        NOTIFICATION_HEIGHT_IN_PX = dp2px(NOTIFICATION_HEIGHT_IN_DP);
        URL_EDIT_BOX_MARGIN_TO_RIGHT_IN_PX = dp2px(URL_EDIT_BOX_MARGIN_TO_RIGHT_IN_DP);
        URL_EDIT_BOX_TOP_IN_PX = dp2px(URL_EDIT_BOX_TOP_IN_DP);
        URL_EDIT_BOX_LEFT_IN_PX = m_Service.getResources().getDisplayMetrics().widthPixels / 2;

        Log.debug(TAG, "URL_EIDT_BOX_TOP_IN_PX: " + URL_EDIT_BOX_TOP_IN_PX);
        Log.debug(TAG, "URL_EDIT_BOX_LEFT_IN_PX: "+ URL_EDIT_BOX_LEFT_IN_PX);

        setServiceConfig(info);

        initStatusIconDescList();
    }

    public static String getFirstUrl(String pageContent)
    {
        if (TextUtils.isEmpty(pageContent))
            return null;

        String firstUrl = "";

        // Text that already looks like a URL is returned unnormalized. Only regex matches go
        // through normalizeUrl. Both paths record the protocol in the static m_lastUrlProtocol as
        // a side effect.
        if (isUrl(pageContent)) {
            m_lastUrlProtocol = UrlUtils.INSTANCE.getScheme(pageContent);
            return pageContent;
        } else {
            Pattern[] mPatterns = m_Patterns;
            for (Pattern pattern : mPatterns) {
                Matcher matcher = pattern.matcher(pageContent);
                while (matcher.find()) {
                    firstUrl = matcher.group();
                    Log.info(TAG, "Matched: " + firstUrl);
                    if (UrlUtils.INSTANCE.isWebUrl(firstUrl)) {
                        m_lastUrlProtocol = UrlUtils.INSTANCE.getScheme(firstUrl);
                        return UrlUtils.INSTANCE.normalizeScheme(firstUrl);
                    } else
                        Log.warn(TAG, "Unsupported protocol: " + firstUrl);
                }
            }
        }
        // If there was no match, or every match had an unsupported protocol, this returns the last
        // match seen or "". It never returns null for non-empty input.
        return firstUrl;
    }

    public static String getFirstUrlForChrome(String pageContent)
    {
        if (TextUtils.isEmpty(pageContent))
            return null;

        String firstUrl = "";

        if (isUrl(pageContent)) {
            m_lastUrlProtocol = UrlUtils.INSTANCE.getScheme(pageContent);
            return pageContent;
        } else {
            Matcher matcher = UrlPatterns.CHROME_URL.matcher(pageContent);
            while (matcher.find()) {
                firstUrl = matcher.group();
                Log.info(TAG, "Matched: " + firstUrl);
                if (UrlUtils.INSTANCE.isWebUrl(firstUrl)) {
                    m_lastUrlProtocol = UrlUtils.INSTANCE.getScheme(firstUrl);
                    return UrlUtils.INSTANCE.normalizeScheme(firstUrl);
                } else
                    Log.warn(TAG, "Unsupported protocol: " + firstUrl);
            }
        }
        return firstUrl;
    }

    /**
     * Walks upward from the node through its parents, checking each ancestor's subtree for a close
     * button.
     */
    private boolean hasCloseButton(AccessibilityNodeInfo nodeInfo) {
        boolean closeButton = false;
        if (nodeInfo != null) {
            int searchDepth = 1;
            AccessibilityNodeInfo parentNode = null;

            LinkedList<NodeRecord> queue = new LinkedList<NodeRecord>();
            queue.add(new NodeRecord(nodeInfo, searchDepth));

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd == null) {
                    continue;
                }

                parentNode = nd.getNode();
                searchDepth = nd.getIndex();

                if (parentNode == null) {
                    continue;
                }

                closeButton = hasCloseButtonInner(parentNode);
                if (!closeButton) {
                    AccessibilityNodeInfo parent = parentNode.getParent();
                    if (parent != null) {
                        queue.add(new NodeRecord(parent, searchDepth + 1));
                    }

                    // The root node (depth 1) belongs to the caller and is never recycled here.
                    // Every node this method obtains through getParent() or getChild() is recycled
                    // exactly once, either in the loop or in the drain loop after it.
                    if (searchDepth > 1) {
                        parentNode.recycle();
                    }
                } else {
                    if (searchDepth > 1) {
                        parentNode.recycle();
                    }
                    break;
                }
            }

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd != null && nd.getNode() != null && nd.getIndex() > 1) {
                    nd.getNode().recycle();
                }
            }
        }
        return closeButton;
    }

    /**
     * Returns true if any node with Chrome's close_button view ID exists under this node.
     */
    private boolean hasCloseButtonInner(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo != null) {
            final List<AccessibilityNodeInfo> nodes;
            nodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.chrome:id/close_button");
            if (nodes != null && nodes.size() > 0) {
                AccessibilityHelper.recycleNodes(nodes);
                return true;
            }
        }
        return false;
    }

    private void initStatusIconDescList()
    {
        if(null == sStatusStrList) {
            sStatusStrList = new HashSet<String>();
        }
        if(null == sStatusStrListForSamsung) {
            sStatusStrListForSamsung = new HashSet<String>();
        }

        sStatusStrList.add("Connection is secure"); //ENG
        sStatusStrList.add("Die Verbindung ist sicher"); //DE
        sStatusStrList.add("La conexión es segura"); //ES
        sStatusStrList.add("La connexion est sécurisée"); //FR
        sStatusStrList.add("接続は保護されています"); //JP
        sStatusStrList.add("已建立安全連線"); //HK
        sStatusStrList.add("连接是安全的"); //CN

        sStatusStrListForSamsung.add("Secure connection"); //ENG
        sStatusStrListForSamsung.add("Sichere Verbindung"); //DE
        sStatusStrListForSamsung.add("Conexión segura"); //ES
        sStatusStrListForSamsung.add("Connexion sécurisée"); //FR
        sStatusStrListForSamsung.add("安全な接続"); //JP
        sStatusStrListForSamsung.add("安全連線"); //HK, CN
    }

    /**
     * A class name counts as an address holder if it contains EditText or TextView, or is a UC
     * custom view.
     */
    private boolean isAddressContainer(String className) {
        if (className.contains("EditText")
                || className.contains("TextView")
                || className.contains("com.uc.framework.ui.customview") /* UC */){
            return true;
        }
        return false;
    }

    private boolean isAuthorityMatched(String authorityInfo) {
        if (TextUtils.isEmpty(authorityInfo)) {
            return false;
        }

        String[] authorities = authorityInfo.split(";");
        for (String authority : authorities) {
            authority = authority.trim();
            if (OLD_CONTENT_PROVIDER_AUTHORITY_LIST.contains(authority))
                return true;
        }
        return false;
    }

    /**
     * The com.android.browser branch adds nothing, because FrameLayout is already covered by the
     * base test.
     */
    private boolean isCandidateClass(String pkgName, String className) {
        boolean candidate = className.contains("EditText")
            || className.contains("TextView")
            || className.contains("ChromeTabbedActivity")
            || className.contains(".WebView")
            || className.contains("com.uc.framework.ui.customview")
            || className.contains("android.widget.FrameLayout");

        if (pkgName.contains(".chrome"))
            return candidate;
        else if (pkgName.contains("com.android.browser"))
            return candidate || className.contains(".FrameLayout");

        return candidate;
    }

    private boolean isFrameChanged(String className) {
        return className.contains(".FrameLayout");
    }

    private static boolean isUrl(String pageContent)
    {
        if (TextUtils.isEmpty(pageContent))
            return false;

        pageContent = pageContent.trim();

        return pageContent.contains(".")
                && !pageContent.endsWith(".")
                && !pageContent.startsWith(".")
                && !pageContent.startsWith("file://")
                && !pageContent.contains(" ");
    }

    private boolean isWebView(String className) {
        return className.contains(".WebView")
            || className.contains("com.uc.browser.InnerUCMobile");
    }

    private boolean isWebViewChanged(int eventType, String className) {
        return eventType == AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED &&
            isWebView(className);
    }

    private boolean isWebViewFocused(int eventType, String className) {
        return eventType == AccessibilityHelper.TYPE_VIEW_FOCUSED &&
            isWebView(className);
    }

    private int searchStatusIcon(AccessibilityNodeInfo nodeInfo, String statusIconId)
    {
        int searchDepth = 1;
        AccessibilityNodeInfo parentNode = null;
        int hasSecureIcon = 0;

        if (nodeInfo != null) {
            LinkedList<NodeRecord> queue = new LinkedList<NodeRecord>();
            queue.add(new NodeRecord(nodeInfo, searchDepth));

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd == null) {
                    continue;
                }

                parentNode = nd.getNode();
                searchDepth = nd.getIndex();

                if (parentNode == null) {
                    continue;
                }

                hasSecureIcon = searchStatusIconByID(parentNode, statusIconId);
                if (hasSecureIcon == 0) {
                    AccessibilityNodeInfo parent = parentNode.getParent();
                    if (parent != null) {
                        queue.add(new NodeRecord(parent, searchDepth + 1));
                    }

                    if (searchDepth > 1) {
                        parentNode.recycle();
                    }
                } else {
                    if (searchDepth > 1) {
                        parentNode.recycle();
                    }
                    break;
                }
            }

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd != null && nd.getNode() != null && nd.getIndex() > 1) {
                    nd.getNode().recycle();
                }
            }
        }

        return hasSecureIcon;
    }

    private int searchStatusIconByID(AccessibilityNodeInfo nodeInfo, String statusId) {
        if (nodeInfo != null) {
            final List<AccessibilityNodeInfo> nodes;
            nodes = nodeInfo.findAccessibilityNodeInfosByViewId(statusId);
            if (nodes != null && nodes.size() > 0) {
                // Return codes: 0 means no status icon was found, 2 means the icon exists but its
                // description matched no known secure string, and 1 means it matched. Only code 1
                // causes the https prefix to be added later.
                int hasSecureIcon = 2;
                for (AccessibilityNodeInfo node : nodes) {
                    String statusDesc = node.getContentDescription() == null ? null : node.getContentDescription().toString();
                    // The package is read from the node that was searched, not from the icon node.
                    // Packages other than Chrome and Samsung therefore always keep status 2.
                    if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(CHROME_PACKAGE)) {
                        if (!TextUtils.isEmpty(statusDesc) && (sStatusStrList != null)) {
                            Log.info("CHROME_STATUS_ID: description :" + statusDesc);

                            for (String statusIcon : sStatusStrList) {
                                if (statusDesc.contains(statusIcon)) {
                                    hasSecureIcon = 1;
                                    break;
                                }
                            }

                            if (hasSecureIcon == 1) {
                                break;
                            }
                        }
                    } else if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(SAMSUNG_PACKAGE)) {
                        if (!TextUtils.isEmpty(statusDesc) && (sStatusStrListForSamsung != null)) {
                            Log.info("SAMSUNG_STATUS_ID: description :" + statusDesc);

                            for (String statusIcon : sStatusStrListForSamsung) {
                                if (statusDesc.contains(statusIcon)) {
                                    hasSecureIcon = 1;
                                    break;
                                }
                            }

                            if (hasSecureIcon == 1) {
                                break;
                            }
                        }
                    }
                }

                AccessibilityHelper.recycleNodes(nodes);
                return hasSecureIcon;
            }
        }
        return 0;
    }

    private boolean searchUrl(AccessibilityNodeInfo nodeInfo, Rect rect, final float windowScale,
            final boolean checkRightMargin)
    {
        if(nodeInfo == null) {
            return false;
        }

        if (!isAvailable())
            return false;

        int searchDepth = 1;
        AccessibilityNodeInfo parentNode = null;
        int urlStatus = 2;

        if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(CHROME_PACKAGE))
            urlStatus = searchStatusIcon(nodeInfo, CHROME_STATUS_ID);
        else if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(SAMSUNG_PACKAGE))
            urlStatus = searchStatusIcon(nodeInfo, SAMSUNG_STATUS_ID);

        Log.info("searchUrl: urlStatus :" + urlStatus);

        LinkedList<NodeRecord> queue = new LinkedList<NodeRecord>();
        queue.add(new NodeRecord(nodeInfo, searchDepth));

        // The by-ID lookup runs first. The generic scan below is only a fallback, and the queue
        // seeded above is drained and used by it only if this lookup does not return early.
        if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(CHROME_PACKAGE)) {
            final boolean found = searchUrlBar(nodeInfo, CHROME_URL_BAR_ID, urlStatus);
            long now = System.currentTimeMillis();
            // At most one "URL obtained from ID or from area" event is posted per 7-day window. 7
            // * 24 * 3600000 = 604,800,000 ms, which still fits in an int.
            if (now - mLastTrackGetUrlFromTick > GET_URL_FROM_PERIOD) {
                mLastTrackGetUrlFromTick = now;
                if (found) {
                    EventBus.getDefault().post(new ValueEvent(GET_URL_FROM_ID));
                } else {
                    EventBus.getDefault().post(new ValueEvent(GET_URL_FROM_AREA));
                }
            }
            if (found) {
                Log.info("Chrome has url bar, no need to loop search");
                return true;
            }
        } else if (nodeInfo.getPackageName() != null && nodeInfo.getPackageName().equals(SAMSUNG_PACKAGE)) {
            final boolean found = searchUrlBar(nodeInfo, SAMSUNG_URL_BAR_ID, urlStatus);
            if (found)
                return true;
        }

        // Once a URL has been read by view ID for Chrome or Samsung, these flags stay set for the
        // life of the process. After that, the generic tree scan is always skipped for that
        // package, even when the bar lookup fails.
        if (nodeInfo.getPackageName() != null && (
                    (nodeInfo.getPackageName().equals(CHROME_PACKAGE) && sIsChromeUrlByID) ||
                    (nodeInfo.getPackageName().equals(SAMSUNG_PACKAGE) && sIsSamsungUrlByID)))
            return true;

        boolean urlFound = false;

        while (!queue.isEmpty()) {
            NodeRecord nd = queue.removeFirst();
            if (nd == null) {
                continue;
            }

            parentNode = nd.getNode();
            searchDepth = nd.getIndex();

            if (parentNode == null) {
                continue;
            }

            // The breadth-first walk is cut off at depth 30 so that deep web content trees are not
            // walked in full. Nodes at that depth are recycled without their children being
            // queued.
            if (searchDepth >= 30) {
                /* Avoid too deep searching for webbrowser */
                parentNode.recycle();
                continue;
            }

            final boolean foundUrl;
            final NodeRecord nodeDepth = new NodeRecord(parentNode, searchDepth);
            foundUrl = searchUrlInner(nodeDepth, rect , windowScale, checkRightMargin, urlStatus);
            if (!foundUrl) {
                final int count = parentNode.getChildCount();
                for (int i = 0; i < count; i++) {
                    AccessibilityNodeInfo child = parentNode.getChild(i);

                    if (child == null) {
                        continue;
                    }
                    queue.add(new NodeRecord(child, searchDepth + 1));
                }

                if (searchDepth > 1) {
                    parentNode.recycle();
                }

                continue;
            }

            if (searchDepth > 1) {
                parentNode.recycle();
            }

            urlFound = true;
            break;
        }

        /* Recycle the nodes still left in the queue */
        while (!queue.isEmpty()) {
            NodeRecord nd = queue.removeFirst();
            if (nd != null && nd.getNode() != null && nd.getIndex() > 1) {
                nd.getNode().recycle();
            }
        }
        return urlFound;
    }

    /**
     * Climbs through the parents until one subtree holds the given URL-bar view ID.
     */
    private boolean searchUrlBar(AccessibilityNodeInfo nodeInfo, String urlBarId, int urlStatus)
    {
        boolean foundUrl = false;
        if (nodeInfo != null) {
            int searchDepth = 1;
            AccessibilityNodeInfo parentNode = null;
            LinkedList<NodeRecord> queue = new LinkedList<NodeRecord>();
            queue.add(new NodeRecord(nodeInfo, searchDepth));

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd == null) {
                    continue;
                }

                parentNode = nd.getNode();
                searchDepth = nd.getIndex();

                if (parentNode == null) {
                    continue;
                }

                foundUrl = searchUrlBarByID(parentNode, urlBarId, urlStatus);
                if (!foundUrl) {
                    AccessibilityNodeInfo parent = parentNode.getParent();
                    if (parent != null) {
                        queue.add(new NodeRecord(parent, searchDepth + 1));
                    }

                    if (searchDepth > 1) {
                        parentNode.recycle();
                    }

                    continue;
                }
                if (searchDepth > 1) {
                    parentNode.recycle();
                }
                break;
            }

            while (!queue.isEmpty()) {
                NodeRecord nd = queue.removeFirst();
                if (nd != null && nd.getNode() != null && nd.getIndex() > 1) {
                    nd.getNode().recycle();
                }
            }
        }
        return foundUrl;
    }

    private boolean searchUrlBarByID(AccessibilityNodeInfo nodeInfo, String urlBarId, int urlStatus)
    {
        if (nodeInfo != null) {
            final List<AccessibilityNodeInfo> nodes;

            // Finding the ID counts as found, even when no URL can be read from the matched nodes.
            nodes = nodeInfo.findAccessibilityNodeInfosByViewId(urlBarId);
            if (nodes != null && nodes.size() > 0) {
                for (AccessibilityNodeInfo node : nodes) {
                    searchUrlInUrlBar(node, urlStatus);
                }

                AccessibilityHelper.recycleNodes(nodes);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the URL from a URL-bar node found by view ID and sends or holds it the same way
     * searchUrlInner does, but without any bounds checks.
     */
    private boolean searchUrlInUrlBar(AccessibilityNodeInfo node, final int padLockStatus) {
        if (node == null) {
            return false;
        }

        final String pkgName = node.getPackageName() + "";
        final String feedUrl;

        /*
         * Leaf node only
         */
        if (node.getChildCount() != 0
                || node.getClassName() == null) {
            return false;
        }

        String nodeDesc = "" + node.getContentDescription();
        if (node.getClassName().toString().contains("ImageButton") &&
                nodeDesc.equalsIgnoreCase("share via tweet")) {
            /* Ignore Chrome's internal tweet share button */
            Log.info(TAG, "Ignore tweet internal chrome");
            return true;
        }

        if (TextUtils.isEmpty(node.getText()) ||
                !isAddressContainer(node.getClassName().toString())) {
            return false;
        }

        String pageContent = String.valueOf(node.getText());
        feedUrl = "" + pageContent;

        /* Add https before domain if secure lock visible */
        if(!TextUtils.isEmpty(pageContent)) {
            Log.debug(TAG, "Text: " + pageContent);
            pageContent = pageContent.trim();
            if(padLockStatus == 1 && !pageContent.startsWith("http")) {
                pageContent = "https://" + pageContent;
            }
        }

        String firstUrl = getFirstUrl("" + pageContent);

        if (UrlUtils.INSTANCE.isInternalUrl(firstUrl))
            return true;

        if (isUrl(firstUrl)) {
            // All last-URL fields are static and shared across instances, so they are read and
            // updated together under SYNC_OBJ.
            synchronized (SYNC_OBJ) {
                m_lastPkgName = pkgName;

                if (pkgName.equals(CHROME_PACKAGE)) {
                    sIsChromeUrlByID = true;
                } else if(pkgName.equals(SAMSUNG_PACKAGE)) {
                    sIsSamsungUrlByID = true;
                }

                // A URL read from a focused field may still be text being typed, so it is held in
                // m_lastFocusedUrl rather than sent. It is flushed when a later match comes from
                // an unfocused node.
                if (node.isFocused()) {
                    m_lastFocusedUrl = firstUrl;
                } else if (!TextUtils.isEmpty(m_lastFocusedUrl)) {
                    sendUrlByHandler(m_lastFocusedUrl, m_ValidUrlProtocol,
                            m_lastInputUrl, m_lastPadLockStatus);
                    m_lastFocusedUrl = null;
                    m_lastPkgName = pkgName;
                }

                m_lastUrl = firstUrl;
                m_ValidUrlProtocol = m_lastUrlProtocol;
                m_lastInputUrl = feedUrl;
                m_lastPadLockStatus = padLockStatus;

                // Text views and unfocused fields hold a committed address, so the URL is sent at
                // once and the pending state is reset. A focused edit box keeps m_lastUrl pending.
                if (node.getClassName().toString().contains("TextView") ||
                        !node.isFocused()) {
                    sendUrlByHandler(m_lastUrl, m_ValidUrlProtocol,
                            m_lastInputUrl, m_lastPadLockStatus);
                    m_lastUrl = null;
                    m_ValidUrlProtocol = "unknown";
                }
            }
            return true;
        }
        return false;
    }

    private boolean searchUrlInner(NodeRecord nodeDepth, Rect rect, final float windowScale,
            final boolean checkRightMargin, final int padLockStatus) {
        boolean foundUrl = false;
        final String pkgName;
        final AccessibilityNodeInfo parentNode;

        if (nodeDepth == null || nodeDepth.getNode() == null || !isAvailable()) {
            Log.warn(TAG, "No AccessibilityNodeInfo");
            return false;
        }

        parentNode = nodeDepth.getNode();

        Log.verbose(TAG, "Current SearchDepth: " + nodeDepth.getIndex());

        /* Special for chrome start page */
        Rect boundInScreen=new Rect();
        parentNode.getBoundsInScreen(boundInScreen);
        // Skip nodes lying below the expected URL-bar band or right of half the screen width,
        // measured from the event root's bounds; the offsets are scaled by windowScale. For
        // example, 12dp and 100dp at density 3 with scale 1.0 give a band of 36 + 300 = 336 px
        // from the root's top.
        if ((boundInScreen.top - rect.top > (this.NOTIFICATION_HEIGHT_IN_PX + this.URL_EDIT_BOX_TOP_IN_PX * windowScale)) || 
                ((boundInScreen.left - rect.left) > (this.URL_EDIT_BOX_LEFT_IN_PX) * windowScale)) {
            return false;
        } else if(boundInScreen.top > (this.NOTIFICATION_HEIGHT_IN_PX + this.URL_EDIT_BOX_TOP_IN_PX * windowScale) && !isInMultiWindowMode) {
            Log.info(TAG, "ignore " + parentNode.getClassName() + ", text: " + parentNode.getText());
            return false;
        }

        if (IGNORED_VIEW_LIST.contains(parentNode.getClassName() + "")) {
            return false;
        }

        pkgName = parentNode.getPackageName() + "";

        /*
         * Leaf node only
         */
        if (parentNode.getChildCount() != 0
                || parentNode.getClassName() == null) {
            return false;
        }

        String nodeDesc = "" + parentNode.getContentDescription();
        if (parentNode.getClassName().toString().contains("ImageButton") &&
                nodeDesc.equalsIgnoreCase("share via tweet")) {
            /* Ignore Chrome's internal tweet share button */
            Log.info(TAG, "Ignore tweet internal chrome");
            return true;
        }

        if (TextUtils.isEmpty(parentNode.getText()) ||
                !isAddressContainer(parentNode.getClassName().toString())) {
            return false;
        }

        String pageContent = String.valueOf(parentNode.getText());
        String firstUrl = "";

        if ("com.android.chrome".equals(pkgName))
        {
            firstUrl = getFirstUrlForChrome("" + pageContent);
        }
        else
        {
            firstUrl = getFirstUrl("" + pageContent);
        }

        /*
         * Add https before domain if secure lock visible
         */
        if(!TextUtils.isEmpty(firstUrl)) {
            Log.debug(TAG, "Text: " + pageContent + ", " + boundInScreen);
            firstUrl = firstUrl.trim();
            // The padlock prefix is added here after the URL has been extracted, whereas
            // searchUrlInUrlBar adds it before extraction.
            if(padLockStatus == 1 && !firstUrl.startsWith("http")) {
                firstUrl = "https://" + firstUrl;
            }
        }

        if (UrlUtils.INSTANCE.isInternalUrl(firstUrl))
            return true;

        if (isUrl(firstUrl)) {
            Log.info(TAG, "Url: " + firstUrl + ", " + boundInScreen);
            // When the right-margin check is on, a URL-like text ending within 10dp (scaled) of
            // the right screen edge is treated as handled but is not sent. Returning true still
            // stops the outer search.
            if (checkRightMargin
                    && m_Service.getResources().getDisplayMetrics().widthPixels
                    - boundInScreen.right
                    <= URL_EDIT_BOX_MARGIN_TO_RIGHT_IN_PX * windowScale) {
                return true;
            }
            Log.info(TAG, "candidate url: " + firstUrl + ", " + boundInScreen);

            synchronized (SYNC_OBJ) {
                m_lastPkgName = pkgName;

                if (parentNode.isFocused()) {
                    m_lastFocusedUrl = firstUrl;
                } else if (!TextUtils.isEmpty(m_lastFocusedUrl)) {
                    sendUrlByHandler(m_lastFocusedUrl, m_ValidUrlProtocol,
                            m_lastInputUrl, m_lastPadLockStatus);
                    m_lastFocusedUrl = null;
                    m_lastPkgName = pkgName;
                }

                m_lastUrl = firstUrl;
                m_ValidUrlProtocol = m_lastUrlProtocol;
                m_lastInputUrl = pageContent;
                m_lastPadLockStatus = padLockStatus;

                if (parentNode.getClassName().toString().contains("TextView") ||
                        !parentNode.isFocused()) {
                    sendUrlByHandler(m_lastUrl, m_ValidUrlProtocol,
                            m_lastInputUrl, m_lastPadLockStatus);
                    m_lastUrl = null;
                    m_ValidUrlProtocol = "unknown";
                }
            }

            foundUrl = true;
        }

        return foundUrl;
    }

    private void sendUrlByHandler(String lastUrl, String validUrlProtocol,
            String inputUrl, int lastPadLockStatus) {

        if (TextUtils.isEmpty(m_lastPkgName) || TextUtils.isEmpty(lastUrl)) {
            return;
        }

        if (!TextUtils.isEmpty(m_lastSentUrl) && urlEquals(m_lastSentUrl, lastUrl) && 
                !TextUtils.isEmpty(m_lastSentPkgName) && m_lastSentPkgName.equals(m_lastPkgName) && 
                (System.currentTimeMillis() - m_lastSentTick < SEND_DUP_URL_INTERVAL)) {
            Log.info(TAG, "duplicated url: " + lastUrl);
            m_lastPkgName = null;
        } else {
            Log.info(TAG, "send check url: " + lastUrl);

            // The URL sent is always the lastUrl argument. When m_lastFocusedUrl is being
            // flushed, the held focused URL is sent rather than the previous match in m_lastUrl.
            if (SpecialIMManager.isSpecialIMWaitingForDetection()) {
                Log.debug(TAG, "isSpecialIMWaitingForDetection");
                BaseConfig.getInstance()
                    .getDispatcher()
                    .checkUrlAsync(SpecialIMManager.getCurSpecialIMName(), lastUrl,
                            validUrlProtocol, lastPadLockStatus);
            } else{
                BaseConfig.getInstance()
                    .getDispatcher()
                    .checkUrlAsync(m_lastPkgName, lastUrl,
                            validUrlProtocol, lastPadLockStatus);
            }

            m_lastSentUrl = lastUrl;
            m_lastSentPkgName = m_lastPkgName;
            m_lastSentTick = System.currentTimeMillis();
            m_lastPkgName = null;
        }
    }

    private void setBrowserEvents() {

        // The browser map is static and built only once per process. Later instances reuse it,
        // even if the installed browsers have changed.
        if (sBrowserEventChecked)
            return;

        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.google.android.browser", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.android.browser", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.htc.sense.browser", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.asus.browser", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.amazon.cloud9", DEFAULT_SEND_URL_EVENTS);

        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.chrome.beta", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.android.chrome", DEFAULT_SEND_URL_EVENTS);
        SUPPORTED_BROWSER_CHECK_URL_EVENTS.put("com.sec.android.app.sbrowser", DEFAULT_SEND_URL_EVENTS);

        /* Get system browsers dynamically */
        try
        {
            Log.info(TAG, "List all system browsers ...");

            PackageInfo info = null;

            final PackageManager pm= m_Service.getPackageManager();
            final List<String> browserPackages = PackageUtil.getBrowserPackages(m_Service, true);

            // Browsers that expose a provider with one of the listed history authorities are
            // added. The authority string may hold several names separated by ";".
            for (String pkgName: browserPackages)
            {
                info = pm.getPackageInfo(pkgName,
                        android.content.pm.PackageManager.GET_PROVIDERS);
                if (info != null && info.providers != null)
                {
                    for (ProviderInfo pi : info.providers)
                    {
                        if (isAuthorityMatched(pi.authority))
                        {
                            Log.info(TAG, "System browser: " + pi.packageName);

                            if (!SUPPORTED_BROWSER_CHECK_URL_EVENTS
                                    .containsKey(pi.packageName)) {
                                Log.info(TAG, "Add system browser: " + pi.packageName);

                                SUPPORTED_BROWSER_CHECK_URL_EVENTS.put(pi.packageName,
                                    DEFAULT_SEND_URL_EVENTS);
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        sBrowserEventChecked = true;
    }

    private void tryDispatchEvent(AccessibilityEvent event)
    {
        SpecialIMManager.newEvent(event);
    }

    private boolean urlEquals(String url1, String url2)
    {
        if (url1.equals(url2))
            return true;
        else if (url1.equals("www." + url2))
            return true;
        else if (url2.equals("www." + url1))
            return true;
        else
            return false;
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent event)
    {
        if (!super.needToHandleEvent(event))
            return false;

        if (!WtpPreferences.isWrsEnabled() &&
                !WtpPreferences.isPcEnabled())
            return false;

        if (!BaseConfig.getInstance().isEnabled())
            return false;

        final int eventType = event.getEventType();
        final String pkgName = event.getPackageName().toString();

        final String className = "" + event.getClassName();

        if (TextUtils.isEmpty(className) || !isCandidateClass(pkgName, className))
            return false;

        Set<String> eventSet = SUPPORTED_BROWSER_CHECK_URL_EVENTS.keySet();
        if (!eventSet.contains(pkgName))
            return false;

        // The unboxing is safe because the containsKey check above guarantees that an entry
        // exists.
        int value = SUPPORTED_BROWSER_CHECK_URL_EVENTS.get(pkgName);
        if ((value & eventType) == 0)
            return false;

        if (!WtpPreferences.getPcFlag(pkgName))
            return false;

        // The following steps have side effects, so they run only after every filter has passed.
        if (IMBlockAccessibility.isUsingChromeTabPkgJustForeground()) {
            Log.info(TAG, "Ignore chrome tab event");
            return false;
        }

        tryShowToast(pkgName);

        tryDispatchEvent(event);

        if (eventType == AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED &&
                !isAddressContainer(className)) {
            // For content-changed events from non-address classes, the counter resets after 5000
            // ms of quiet. With a limit of 1, only the first such event in each burst is handled.
            if (System.currentTimeMillis() - m_LastContentChangedTick
                    > CONTENT_CHANGED_RESET_PERIOD) {
                m_ContentChangedHandled = 0;
            }

            if (++m_ContentChangedHandled > MAX_CONTENT_CHANGED_HANDLED) {
                return false;
            }

            m_LastContentChangedTick = System.currentTimeMillis();
        } else {
            m_ContentChangedHandled = 0;
        }

        return true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long startTime) {
        AccessibilityNodeInfo nodeInfo;
        final int eventType = event.getEventType();
        final String eventName = "" + AccessibilityEvent.eventTypeToString(eventType);
        final String pkg = "" + event.getPackageName();

        Log.info(TAG, "Received: " + pkg + ", " + eventName + ", " + event.getClassName());

        String className = event.getClassName().toString();
        // A frame change waits 500 ms on the calling thread, presumably so the window tree can
        // settle before the root is read.
        if (isFrameChanged(className)) {
            SleepUtil.sleep(500);
        }

        // A focused WebView or a frame change starts from the active window root rather than from
        // the event source, so the address bar outside the source subtree can be reached.
        if (isWebViewFocused(eventType, className) || isFrameChanged(className))
            nodeInfo = m_Service.getRootInActiveWindow();
        else
            nodeInfo = event.getSource();

        if (nodeInfo == null) {
            return;
        }

        final Rect rect = new Rect();
        nodeInfo.getBoundsInScreen(rect);
        Log.info(TAG, eventName + ", class: " + className + ", rect: " + rect +
                ", scale: " + getWindowScale(nodeInfo));

        /* Check if there is a close button */
        boolean closeButton = false;
        // A visible Chrome close_button is searched for upward through the parents. If one is
        // found, URL extraction is skipped for this event.
        if ((eventType == AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED &&
                isAddressContainer(className)) ||
                (isWebViewFocused(eventType, className)) || (isFrameChanged(className))) {
            System.currentTimeMillis();
            closeButton = hasCloseButton(nodeInfo);
        }

        if (!closeButton) {
            initializeDepth();
            isInMultiWindowMode = ((TmA11yService)m_Service).checkSplitScreen(event);
            // The right-margin check is off only for WebView focus events.
            searchUrl(nodeInfo, rect, getWindowScale(nodeInfo), !isWebViewFocused(eventType, className));
            finalizeDepth();
        } else {
            Log.info(TAG, "hasCloseButton, ignored");
        }

        // The node obtained in this method is recycled here. The search helpers never recycle
        // their depth-1 root.
        nodeInfo.recycle();
    }

    @Override
    public void onDestroy()
    {
        Log.info(TAG, "onDestroy");
    }

    public void setServiceConfig(AccessibilityServiceInfo info)
    {
        // These flags are OR-ed into the existing info, so event types and flags that are already
        // configured are kept.
        info.eventTypes |= DEFAULT_SEND_URL_EVENTS;

        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        // The browser map must be filled before its keys are synced and passed to preparePackage.
        setBrowserEvents();

        final Set<String> pms = SUPPORTED_BROWSER_CHECK_URL_EVENTS.keySet();

        SpecialIMManager.syncBrowserApps(pms);

        preparePackage(pms, 1, info);

        m_Service.setServiceInfo(info);
    }

}
