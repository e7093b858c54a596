/*
 * Watches Play Store accessibility events, reads the app title and developer on the current page
 * and posts a PopupEvent on the EventBus to show or hide a popup for that app. needToHandleEvent
 * filters by event type and package and drops scroll events that come too soon;
 * onAccessibilityEvent then hands the root node to parseWindowNode through the EventProcessor.
 * parseWindowNode finds title, creator and subtitle nodes by view id, or through engine-supplied
 * extra rules when those ids are missing. It then walks the tree with parse and parseInner, which
 * fill the appName and appDev fields and the isSamePage flag. These fields persist across events,
 * so each decision compares the current page with the last one shown.
 */
package com.pelsavio.tmmssuite.scan.internal.belroto;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.AccessibilityHandler;
import com.pelsavio.android.base.accessibility.AccessibilityHelper;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.scan.internal.Scan;

import app.belroto.rules.ExtraRule;
import app.belroto.rules.FinderRunner;

import processor.EventProcessor;

import org.greenrobot.eventbus.EventBus;

import events.PackageEvent;
import app.event.PopupEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.zenderen.PackageUtil;

public class GooglePlayAccessibility extends AccessibilityHelper implements AccessibilityHandler {
    /**
     * appName and appDev hold the latest title and developer read; they are only overwritten when
     * matching nodes are found, so old values carry over. The Before pair is what the last popup
     * showed and is cleared to "" on hide.
     */
    private String appName, appDev, appDevBefore, appNameBefore, appNewDev;
    public static String[] PKG_NAMES = new String[]{"com.android.vending"};
    public static final String TAG = "GooglePlayAccessibility";
    /**
     * hasSendEvent is never cleared here, so at most one hide carries isSendEvent true; mIsNewFlag
     * turns false for good once a creator node is seen.
     */
    private boolean isSamePage = false, hasSendEvent = false, mIsNewFlag = true;
    /**
     * An event passes needToHandleEvent if its type shares any bit with this mask.
     */
    private static final int DEFAULT_EVENTS =
            AccessibilityHelper.TYPE_WINDOW_STATE_CHANGED | AccessibilityHelper.TYPE_VIEW_CLICKED |
            AccessibilityHelper.TYPE_VIEW_SCROLLED | AccessibilityHelper.TYPE_WINDOW_CONTENT_CHANGED |
            AccessibilityHelper.TYPE_WINDOWS_CHANGED;
    private static final int TIME_INTERVAL = 300;
    public static final int WORK_ON_SDK = AccessibilityServiceInfo.FEEDBACK_GENERIC;
    private static final int NOTIFICATION_HEIGHT_IN_DP = 10;
    private static final int URL_EDIT_BOX_TOP_IN_DP = 70;
    /**
     * Static, so each construction overwrites them for all instances.
     */
    private static int NOTIFICATION_HEIGHT_IN_PX = 0;
    private static int URL_EDIT_BOX_TOP_IN_PX = 0;
    private static int URL_EDIT_BOX_LEFT_IN_PX = 0;

    /**
     * Shared by all instances; holds hard-coded install and uninstall labels plus the Play Store's
     * own strings, added upper-cased for the current locale.
     */
    private static Set<String> sInstallStrList = null;
    private FinderRunner finderRunner;

    private String mLastLocale;
    /**
     * Reloaded only when the engine's rules version rises; a condition applies to the extra rule
     * with the same rule id.
     */
    private List<ExtraRule> extraRules, extraRuleConditions;
    private int extraRulesVersion = 0;

    /**
     * super must run first since m_Service is used below; setServiceConfig changes info and then
     * applies it to the service. initStringList starts a thread, so the Play Store strings may
     * arrive after this returns.
     */
    public GooglePlayAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, WORK_ON_SDK);
        NOTIFICATION_HEIGHT_IN_PX = dp2px(NOTIFICATION_HEIGHT_IN_DP);
        URL_EDIT_BOX_TOP_IN_PX = dp2px(URL_EDIT_BOX_TOP_IN_DP);
        URL_EDIT_BOX_LEFT_IN_PX = m_Service.getResources().getDisplayMetrics().widthPixels / 2;
        Log.debug(TAG, "URL_EDIT_BOX_TOP_IN_PX: " + URL_EDIT_BOX_TOP_IN_PX);
        Log.debug(TAG, "URL_EDIT_BOX_LEFT_IN_PX: " + URL_EDIT_BOX_LEFT_IN_PX);

        setServiceConfig(info);

        mLastLocale = m_Service.getResources().getConfiguration().locale.toString();

        initStringList();
    }

    /**
     * Loaded once on the thread started by initStringList and shared by all instances; null until
     * then.
     */
    private static Resources sVendingRes = null;

    /**
     * A null or empty lookup adds nothing, and the set absorbs duplicates.
     */
    private void addStringById(Set<String> v, String resName) {
        String s = PackageUtil.getStringResource(PKG_NAMES[0], sVendingRes, resName);
        Log.debug(TAG, "Current local:" + s);
        if (!TextUtils.isEmpty(s)) {
            v.add(s.toUpperCase(m_Service.getResources().getConfiguration().locale));
        }
    }

    /**
     * Only adds, so strings of an earlier locale stay in the set.
     */
    private void changeStringList() {
        addStringById(sInstallStrList, "install");
        addStringById(sInstallStrList, "uninstall");
    }

    private List<AccessibilityNodeInfo> getUrlNodes(AccessibilityNodeInfo win, String viewId) {
        return win.findAccessibilityNodeInfosByViewId(viewId);
    }

    private void initStringList(){
        if (sInstallStrList == null) {
            sInstallStrList = new HashSet<>();
        }

        sInstallStrList.add("INSTALL");
        sInstallStrList.add("安装");
        sInstallStrList.add("安裝");

        sInstallStrList.add("UNINSTALL");
        sInstallStrList.add("卸载");
        sInstallStrList.add("解除安裝");

        // de
        sInstallStrList.add("Installieren");

        // es/pt, fr, ms
        sInstallStrList.add("Instalar");
        sInstallStrList.add("Installer");
        sInstallStrList.add("Pasang");

        // it
        sInstallStrList.add("Installa");

        // ja
        sInstallStrList.add("インストール");

        // ko
        sInstallStrList.add("설치");

        //nl
        sInstallStrList.add("Installeren");

        //ru
        sInstallStrList.add("Установить");

        // th
        sInstallStrList.add("ติดตั้ง");

        // tr
        sInstallStrList.add("Yükle");

        // vi
        sInstallStrList.add("Cài đặt");

        new Thread(() -> {
            if (null == sVendingRes) {
                sVendingRes = PackageUtil.getPackageResources(m_Service, PKG_NAMES[0]);
            }
            changeStringList();
        }).start();
    }

    /**
     * Exact, case-sensitive match: "com.android.vending" gives true, while "com.android.vending.x"
     * and null give false.
     */
    public static boolean isGooglePlay(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        for (String pkg_name : PKG_NAMES) {
            if (pkgName.equals(pkg_name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used to reject rule matches whose title nodes all lack text; a null or empty list gives
     * false.
     */
    private boolean isNodesContainAvailableInfo(List<AccessibilityNodeInfo> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                if (!TextUtils.isEmpty(nodes.get(i).getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Breadth-first walk with a queue of node and depth, with root at depth 1. Nodes up to depth
     * 29 go to parseInner and queue their children, so a depth 30 node is only recycled and
     * nothing deeper is visited.
     */
    private void parse(AccessibilityNodeInfo root, Rect win, float wScale,
                       List<AccessibilityNodeInfo> urls, List<AccessibilityNodeInfo> creators, List<AccessibilityNodeInfo> subtitles) {
        if (root == null) {
            return;
        }

        final int INIT_DEPTH = 1;
        final int TOO_DEEP = 30;

        int level = 0;
        final LinkedList<com.pelsavio.android.base.accessibility.NodeRecord> list = new LinkedList<>();

        list.add(new com.pelsavio.android.base.accessibility.NodeRecord(root, INIT_DEPTH));

        while (!list.isEmpty()) {
            final com.pelsavio.android.base.accessibility.NodeRecord entry = (com.pelsavio.android.base.accessibility.NodeRecord) list.removeFirst();
            if (entry == null) {
                continue;
            }
            final AccessibilityNodeInfo node = entry.getNode();
            level = entry.getIndex();

            if (node == null) {
                continue;
            }

            if (!TextUtils.isEmpty(node.getText())) {
                Rect outBounds = new Rect();
                node.getBoundsInScreen(outBounds);
            }

            if (level < TOO_DEEP) {
                parseInner(node, win, wScale, urls, creators, subtitles);

                for (int i = 0; i < node.getChildCount(); i++) {
                    list.add(new com.pelsavio.android.base.accessibility.NodeRecord(node.getChild(i), level + 1));
                }
            }

            // Only nodes from getChild are recycled here; root belongs to the caller, which
            // recycles it in parseWindowNode.
            if (level > INIT_DEPTH) {
                node.recycle();
            }
        }
    }

    /**
     * Acts only on leaves with text, and for each one rescans the three lists for TextViews: the
     * last title one sets appName, the last creator one sets appDev, and the first subtitle one
     * sets appNewDev and returns, skipping the position check.
     */
    private void parseInner(AccessibilityNodeInfo node, Rect win, float wScale,
                        List<AccessibilityNodeInfo> urls, List<AccessibilityNodeInfo> creators, List<AccessibilityNodeInfo> subtitles) {
        if (node == null) {
            return;
        }
        if (node.getChildCount() == 0 && !TextUtils.isEmpty(node.getText())) {
            for (AccessibilityNodeInfo ani : urls) {
                if (ani.getClassName().equals("android.widget.TextView")) {
                    appName = ani.getText().toString();
                    Log.error(TAG, "appName info:" + appName);
                }
            }

            for (AccessibilityNodeInfo ani2 : creators) {
                if (ani2.getClassName().equals("android.widget.TextView")) {
                    appDev = ani2.getText().toString();
                    isSamePage = true;
                    mIsNewFlag = false;
                    Log.error(TAG, "appDev info:" + appDev + ";is same page: true");
                }
            }
            for (AccessibilityNodeInfo ani3 : subtitles) {
                if (ani3.getClassName().equals("android.widget.TextView")) {
                    appNewDev = ani3.getText().toString();
                    isSamePage = true;
                    Log.error(TAG, "appNewDev info:" + appNewDev + ";is same page: ture");
                    return;
                }
            }

            Rect child = new Rect();
            node.getBoundsInScreen(child);
            // A leaf whose text matches the last shown title and which sits near the top-left also
            // marks the same page. Example: with heights of 20 and 140 px, a 1080 px wide screen
            // and wScale 1, it must start within 160 px of the window top and within 540 px of its
            // left; the notification height is not scaled.
            if (node.getText().toString().equals(appNameBefore) &&
                    ((child.top - win.top) <= (NOTIFICATION_HEIGHT_IN_PX + URL_EDIT_BOX_TOP_IN_PX * wScale)) &&
                    ((child.left - win.left) <= (URL_EDIT_BOX_LEFT_IN_PX * wScale))) {
                isSamePage = true;
            }
        }
    }

    /**
     * Returns true only when the page's title and developer both equal the last shown pair;
     * otherwise false.
     */
    private synchronized boolean parseWindowNode(AccessibilityNodeInfo win) {
        if (win != null) {
            win.refresh();
            Rect win_rect = new Rect();
            win.getBoundsInScreen(win_rect);
            List<AccessibilityNodeInfo> title = getUrlNodes(win, "com.android.vending:id/title_title");
            List<AccessibilityNodeInfo> creator = getUrlNodes(win, "com.android.vending:id/title_creator");
            List<AccessibilityNodeInfo> subtitle = getUrlNodes(win, "com.android.vending:id/subtitle_text");

            // fall back to the extra rules when the known view ids are not found
            if (title.isEmpty() && (creator.isEmpty() || subtitle.isEmpty())) {
                if (finderRunner == null) {
                    finderRunner = new FinderRunner();
                }
                //version control
                int version = Scan.getEngineCallback().getExtraRulesVersion();
                Log.error("pre-install-extra2", "version: " + version);
                // Rule strings are split on '|'; a null string gives an empty list.
                if ((version > extraRulesVersion) || (extraRules == null)) {
                    extraRulesVersion = version;
                    String extraGpUrlStrings = Scan.getEngineCallback().getExtraGpUrls();
                    extraRules = new ArrayList<>();
                    if (extraGpUrlStrings != null) {
                        for (String item : extraGpUrlStrings.split("\\|")) {
                            extraRules.add(finderRunner.parseRule(item));
                        }
                    }

                    String extraRuleConditionStrings = Scan.getEngineCallback().getExtraRuleConditions();
                    extraRuleConditions = new ArrayList<>();
                    if (extraRuleConditionStrings != null) {
                        for (String item : extraRuleConditionStrings.split("\\|")) {
                            extraRuleConditions.add(finderRunner.parseRule(item));
                        }
                    }
                }

                if (!extraRules.isEmpty()) {
                    for (int i = 0; i < extraRules.size(); i++) {
                        ExtraRule extraRule = extraRules.get(i);
                        // Only title and creator are filled here; subtitle stays empty on this
                        // path.
                        finderRunner.runFindersCollectResults(extraRule.getFinders(), win, title, creator);
                        if (title.isEmpty() || !isNodesContainAvailableInfo(title)) {
                            title.clear();
                            creator.clear();
                            subtitle.clear();
                            continue;
                        }
                        boolean matched = true;
                        // Only the first condition with the same id is checked, and a rule with no
                        // condition counts as matched; the first match ends the loop. If none
                        // match, all three lists end up empty.
                        for (int j = 0; j < extraRuleConditions.size(); j++) {
                            ExtraRule extraRuleCondition = extraRuleConditions.get(j);
                            if (extraRule.getRuleId().equals(extraRuleCondition.getRuleId())) {
                                matched = finderRunner.runFinders(extraRuleCondition.getFinders(), win, title);
                                break;
                            }
                        }

                        if (matched) {
                            break;
                        } else {
                            title.clear();
                            creator.clear();
                            subtitle.clear();
                        }
                    }
                }
            }

            // The lists are recycled only after parse, since parseInner reads their text.
            initializeDepth();
            parse(win, win_rect, getWindowScale(win), title, creator, subtitle);
            finalizeDepth();
            AccessibilityHelper.recycleNodes(title);
            AccessibilityHelper.recycleNodes(creator);
            AccessibilityHelper.recycleNodes(subtitle);
            try {
                win.recycle();
            } catch (Exception e) {
            }
            Log.error(TAG, "in the same page?" + isSamePage);
            // If no creator node was ever seen, the subtitle text stands in as developer. A popup
            // shows only when both values are non-empty and both differ from the last pair.
            // Example: last ("A","X"), now ("B","X"): no popup, the pair stays, and false is
            // returned.
            if (isSamePage) {
                isSamePage = false;
                if (mIsNewFlag) {
                    appDev = appNewDev;
                }

                boolean isAppSamePage = false;
                if(TextUtils.equals(appName, appNameBefore) && TextUtils.equals(appDev, appDevBefore)) {
                    isAppSamePage = true;
                }
                if (!TextUtils.isEmpty(appName) && !appName.equals(appNameBefore) && !TextUtils.isEmpty(appDev)
                        && !appDev.equals(appDevBefore)) {
                    appNameBefore = appName;
                    appDevBefore = appDev;
                    showOrHidePopUpWindow(appName, appDev, true, false);
                    Log.error(TAG, "show popUp:" + appName + ";" + appDev);
                }
                return isAppSamePage;
            } else {
                // Not an app page: the popup is hidden and the last pair cleared, so returning to
                // the same app shows it again. The first such hide where exactly one of appName
                // and appDev is set carries isSendEvent.
                boolean isSendEvent = false;
                if (!hasSendEvent && (((!TextUtils.isEmpty(appName) &&
                        TextUtils.isEmpty(appDev)) || (TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appDev))))) {
                    isSendEvent = true;
                    hasSendEvent = true;
                }
                showOrHidePopUpWindow(appName, appDev, false, isSendEvent);
                appNameBefore = "";
                appDevBefore = "";
                Log.error(TAG, "dismiss popUp:" + isSendEvent);
            }
        } else {
            showOrHidePopUpWindow(appName, appDev, false, false);
            appNameBefore = "";
            appDevBefore = "";
            Log.error(TAG, "dismiss popUp.");
        }
        return false;
    }


    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        boolean ret = super.needToHandleEvent(event);
        if (!ret) {
            return false;
        }

        final int event_type = event.getEventType();
        final String pkg_name = "" + event.getPackageName();

        // check event type
        if (0 == (event_type & DEFAULT_EVENTS)) {
            return false;
        }

        // check package
        if (!AccessibilityHelper.isMyPkg(pkg_name, PKG_NAMES)) {
            return false;
        }

        // Posted before the throttle, so even a scroll event dropped below can post it.
        if (AccessibilityHelper.shouldShowToast(pkg_name)) {
            EventBus.getDefault().post(new PackageEvent(pkg_name));
        }

        final long tick = System.currentTimeMillis();

        // Only scroll events are throttled, and they are measured against the last accepted event
        // of any type: after one at 1000 ms, a scroll at 1200 ms is dropped and one at 1300 ms
        // passes. mLastTick is static and shared.
        if (tick - mLastTick < TIME_INTERVAL &&
            event_type == AccessibilityHelper.TYPE_VIEW_SCROLLED) {
            return false;
        }

        mLastTick = tick;

        return true;
    }

    private static long mLastTick = 0;
    private final EventProcessor eventProcessor = new EventProcessor() {
        @Override
        public boolean onRootNode(AccessibilityNodeInfo rootNode) {
            return parseWindowNode(rootNode);
        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long flag) {
        final String type = "" + AccessibilityEvent.eventTypeToString(event.getEventType());
        final String pkg = "" + event.getPackageName();

        Log.error(TAG, "Received: " + pkg + ", " + type);

        final String currLocale =
            m_Service.getResources().getConfiguration().locale.toString();
        // language has been changed?
        if (!currLocale.equals(mLastLocale)) {
            changeStringList();
            mLastLocale = currLocale;
        }

        eventProcessor.process(m_Service);
    }

    /**
     * ORs into, rather than replaces, the settings already in serviceInfo, and also asks for views
     * not marked important and for interactive windows. Nothing takes effect until setServiceInfo
     * at the end.
     */
    public void setServiceConfig(final AccessibilityServiceInfo serviceInfo) {
        serviceInfo.eventTypes |= DEFAULT_EVENTS;
        serviceInfo.feedbackType |= WORK_ON_SDK;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;

        preparePackage(PKG_NAMES, 8, serviceInfo);

        m_Service.setServiceInfo(serviceInfo);
    }

    public void showOrHidePopUpWindow(String appName, String appDev, boolean isShow, boolean isSendEvent) {
        EventBus.getDefault().post(new PopupEvent(appName, appDev, isShow, isSendEvent));
    }
}
