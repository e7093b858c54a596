/*
 * Runs the app's own VPN, which sends the traffic of selected apps through a local proxy. All of
 * its state is held in static fields. It builds the list of routed apps, starts the proxy, then
 * configures and starts VpnManager against that proxy. A state machine in stateLiveData (OFF,
 * STARTING, PERMITTED, ON, STOPPING) is moved only through setState, which also broadcasts each
 * change; observeVpnStatus feeds it from VpnManager's status LiveData. Starting is asynchronous:
 * startVpn or startAlwaysOnVpn, then startProxyAndVpn, then the proxy callback onProxyStarted,
 * then buildVpnManager. Background checks restart the VPN when it drops or its DNS changes, if
 * policy asks for that.
 */
package com.pelsavio.entsecurity.common.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.trendvpn.core.VpnManager;
import com.pelsavio.unified.helpers.NotificationCanceller;
import com.pelsavio.unified.helpers.StringHelper;

import app.blockpage.AppInitializer;
import app.blockpage.TypeNameResources;
import app.about.AppInfo;
import app.about.DeviceUtils;
import app.launch.AbTestConfig;
import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;
import app.zenderen.DeviceIdGenerator;
import app.zenderen.GlobalState;
import app.zenderen.PackageUtil;
import app.evdevan.WtpPreferences;
import app.dorvalor.vpn.VpnTrafficHandler;

import app.support.BackgroundExecutor;
import app.support.NotificationHelper;
import app.support.ObservableValue;

import net.obtedex.DomainCache;
import net.obtedex.VpnProxyManager;

import app.risk.BlockInfo;

import agent.core.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnUtil {
    private static final String TAG = "VpnUtil";

    /**
     * Maps uid to package name. buildSupportedApps fills it for every routed app, and
     * getPackageForUid fills it lazily for any other uid.
     */
    public static final SparseArray<String> uidPackageCache = new SparseArray<>();
    /**
     * Holds the allow mode that the running VPN was built with. buildVpnManager sets it, and
     * isReconfigureNeeded compares it with the current setting.
     */
    public static final AtomicBoolean allowMode = new AtomicBoolean(true);

    /**
     * The usual order is OFF, STARTING, PERMITTED after the user consents, ON, STOPPING, then OFF
     * again. The ordinals travel in the state-change broadcast, so reordering the constants
     * changes what receivers read.
     */
    public enum VpnState {
        OFF, STARTING, PERMITTED, ON, STOPPING;
        /**
         * Returns a new array in declaration order on each call, so callers may change it without
         * affecting the enum.
         */
        public static VpnState[] all() {
            return new VpnState[] {
                    OFF,
                    STARTING,
                    PERMITTED,
                    ON,
                    STOPPING
            };
        }
    }

    /**
     * Records who last owned the device VPN, as seen by checkVpnConnection: nobody, this app (TM),
     * or another VPN app.
     */
    public enum GlobalVpnState {
        OFF, TM, OTHER;
        public static GlobalVpnState[] all() {
            return new GlobalVpnState[] {
                    OFF,
                    TM,
                    OTHER
            };
        }
    }

    /**
     * Holds the state from before the most recent setState call. It is used for logging and for
     * the previous-state extra; the current state lives in stateLiveData.
     */
    public static volatile VpnState state = VpnState.OFF;
    public static volatile ObservableValue<VpnState> stateLiveData = new ObservableValue<>("TmVpnState", VpnState.OFF);
    public static volatile GlobalVpnState globalState = GlobalVpnState.OFF;
    /**
     * Is true for a short window while a restart is under way, so that the resulting stop status
     * neither shows a lost notification nor logs a VPN OFF event.
     */
    public static final ObservableValue<Boolean> restartingFlag = new ObservableValue<>("VpnRestartingFlag", false);

    /**
     * Loaded lazily from an asset by loadBlackList. It stays null until the first call, and after
     * that it is never reloaded.
     */
    public static ArrayList<String> blackGuidList = null;
    /**
     * Holds the list passed to the most recent startVpn. onVpnResult reuses it after consent, and
     * stopVpn clears it.
     */
    public static ArrayList<String> appList;
    /**
     * Holds the most recent buildSupportedApps result, before policy filtering. isInSupportedApps
     * reads it, so it is false for every app until getSupportedApps has run once.
     */
    public static Collection<String> supportedApps;
    public static int defaultProxyPort = 1000;
    /**
     * Passed to VpnManager as the ports treated as plain HTTP.
     */
    public static final Integer[] httpPorts = new Integer[]{
            80,
            168,
            8080,
            3128,
            8081,
            8090
    };
    public static final Integer[] httpsPorts = new Integer[]{
            443,
            8443,
    };

    /**
     * These are added to the routed set only when installed, unlike browsers, which are added
     * without a check.
     */
    public static final String[] recommendedApps = {
            "com.skype.raider",
            "com.skype.m2",
            "com.sina.weibo",
            "com.weico.international",
            "com.ruguoapp.jike",
            "sh.whisper",
            "com.tumblr",
            "flipboard.app",
            "com.termux",
            "jp.co.yahoo.android.ymail",
            "jp.co.rakuten.android.mailer",
            "com.google.android.gm.lite",
            "com.google.android.apps.inbox"  // Google Inbox
    };

    /**
     * Removed from the built set in buildSupportedApps, and passed again to the policy filter in
     * getSupportedApps.
     */
    public static final String[] excludedApps = {
            "com.opera.mini.native",
            "com.opera.mini.native.beta",
            "com.uc.browser.en",
            "com.eg.android.AlipayGphone",   // alipay
            "com.alicloud.databox",
            "com.baidu.netdisk",
            "com.baidu.netdisk.samsung",
            "com.ximalaya.ting.android",
            "com.youku.phone",
            "com.tencent.qqlive",
            "com.bilibili.app",
            "com.bilibili.app.in",
            "tv.danmaku.bilibilihd",
            "com.google.android.tts",      //    Google Text-to-speech Engine
            "com.google.android.play.games",
            "com.google.android.gm",
            "com.google.android.youtube",
            "com.google.android.apps.youtube.creator",
            "com.huawei.smarthome",  // 华为智能家居
            "com.autonavi.minimap",  // 高德地图
            "com.miotone.example",   // Mi-tone
            "com.tmri.app.main",     // 中国国家交通安全App
            "de.bmw.connected.mobile20.cn", // BMW
            "com.unionpay.tsmservice",  // 银联
            "com.duosecurity.duomobile",  // Duo安全
            "com.youdao.dict",
            "com.netease.cloudmusic",
            "jp.softbank.mb.plusmessage",  // Softbank Message
            "com.kddi.android.cmail",
            "com.nttdocomo.android.msg",  // NTTdocomo Message
            "org.chromium.arc.intent_helper",
            // Tencent
            "com.tencent.mm",  // 微信
            "com.tencent.tim",  // QQ
            "com.tencent.mobileqq",
            "com.tencent.qqlite",
            "com.tencent.mobileqqi",
            "com.tencent.minihd.qq"
    };

    public static final SparseArray<String> statusNames;
    static {
        // Lets logs show readable names for VpnManager status codes. A code missing from this map
        // falls back to "Status " followed by the number.
        statusNames = new SparseArray<>(5);
        statusNames.put(VpnManager.STATUS_PRE_START, "STATUS_PRE_START");
        statusNames.put(VpnManager.STATUS_RUNNING, "STATUS_RUNNING");
        statusNames.put(VpnManager.STATUS_START_FAIL, "STATUS_START_FAIL");
        statusNames.put(VpnManager.STATUS_STOP, "STATUS_STOP");
        statusNames.put(VpnManager.STATUS_STOP_EXIT, "STATUS_STOP_EXIT");
    }

    public static String getStatusName(int status) {
        return statusNames.get(status, "Status " + status);
    }

    public static boolean isRestarting() {
        return restartingFlag.getValue();
    }

    public static boolean isTransitioning() {
        return getState() == VpnState.STARTING || getState() == VpnState.STOPPING;
    }

    public static boolean isSystemVpnActive(Context context) {
        return StringHelper.isVpnConnected();
    }

    public static LiveData<Integer> statusLiveData() {
        return VpnManager.getStatusLiveData();
    }

    public static boolean isTmVpnRunning() {
        Integer status = VpnUtil.statusLiveData().getValue();
        return getState() == VpnState.ON && status != null && status == VpnManager.STATUS_RUNNING;
    }

    public static boolean isInSupportedApps(String app) {
        if (supportedApps != null) {
            return supportedApps.contains(app);
        }
        return false;
    }

    public static boolean isPackageMissing(String app) {
        return !PackageUtil.isPackageInstalled(AppInfo.appContext, app);
    }

    /**
     * Shifts the app's minimum log level by 2 minus the ordinal of level v. For example, if v has
     * ordinal 0, a minimum level of 3 is passed to native code as 5.
     */
    public static int getNativeLogLevel() {
        return Log.getMinLevel() + (2 - Log.LogLevel.v.ordinal());
    }

    /**
     * A running VPN, or force, takes the direct always-on restart path, which needs no activity.
     * When called on the main thread, that path is moved to a background thread. Otherwise the
     * agent activity is launched so that the user can go through the consent flow.
     */
    public static void launchOrStartVpn(Context context, boolean force) {
        if (isTmVpnRunning() || force) {
            if (DeviceUtils.isMainThread()) {
                BackgroundExecutor.execute(() -> runAlwaysOnStart(context));
            } else {
                startAlwaysOnVpn(context);
            }
        } else {
            VpnAgentActivity.launchVpnAgent(context);
        }
    }

    public static void runAlwaysOnStart(Context context) {
        startAlwaysOnVpn(context);
    }

    public static void restartVpnIfNeeded(Context context, String reason, boolean combined) {
        // Does nothing unless the user has the VPN enabled. The restarting flag is raised for a
        // 5000 ms window first, so the stop status that the restart causes is not treated as a
        // lost VPN.
        if (WtpPreferences.isVpnEnabled()) {
            restartingFlag.setWithAutoReset(true, 5000, false, false);
            Log.warn(TAG, "autoRestartVpn: " + reason);
            try {
                launchOrStartVpn(context, combined);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void autoRestartVpn(Context context, String reason) {
        restartVpnIfNeeded(context, reason, true);
    }

    /**
     * Sleeps on the calling thread, possibly several times, so it is meant to run off the main
     * thread, as checkVpnAsync does.
     */
    public static void checkVpnConnection(int timeout, Context context, String from, boolean checkDNS, int maxAttempt) {
        // Our VPN is up, so the only check is whether the system default DNS now differs from the
        // DNS the VPN was built with.
        if (isTmVpnRunning()) {
            globalState = GlobalVpnState.TM;

            AndroidUtils.sleep(timeout);
            List<String> curDefaultDns = VpnManager.INSTANCE.getCurrentDefaultDnsList(context);
            Log.debug(TAG, from + ", curDefaultDns: " + curDefaultDns);
            List<String> vpnDefaultDns = VpnManager.INSTANCE.getVpnUsedDefaultDnsList();
            Log.debug(TAG, from + ", vpnDefaultDns: " + vpnDefaultDns);
            // Comparing with containsAll in both directions treats the lists as sets, so order and
            // duplicates are ignored. If the VPN recorded no DNS list, nothing is compared.
            if (vpnDefaultDns != null
                    && (!curDefaultDns.containsAll(vpnDefaultDns) || !vpnDefaultDns.containsAll(curDefaultDns))) {
                Log.error(TAG, from + ", DNS changed");
                autoRestartVpn(context, from + ", DNS changed");
            }
        } else {
            boolean disconnected = true;
            // When checking for DNS and our VPN was not the last owner, only 2 polls are made
            // instead of maxAttempt. For example, with checkDNS true, globalState OFF and timeout
            // 1000, the wait is about 2 seconds.
            int count = checkDNS && globalState != GlobalVpnState.TM ? 2 : maxAttempt;
            for (int i = 0; i < count; i++) {
                AndroidUtils.sleep(timeout);
                if (isSystemVpnActive(context)) {
                    Log.warn(TAG, from + ", the device has been connected to " + (isTmVpnRunning() ? "TmVpn" : "another vpn service"));
                    globalState = isTmVpnRunning() ? GlobalVpnState.TM : GlobalVpnState.OTHER;
                    Log.warn(TAG, from + ", current global state: " + globalState);
                    disconnected = false;
                    break;
                }
            }

            // No VPN appeared during any poll. A restart is tried if another VPN had been running
            // and policy allows reconnecting, or if policy always wants our VPN on. In both cases
            // globalState then drops to OFF.
            if (disconnected) {
                Log.warn(TAG, from + ", vpn not connected, previous global state: " + globalState);
                if ((globalState == GlobalVpnState.OTHER && AppSettings.sPolicyConfig.isAutoReconnect()) ||
                        AppSettings.sPolicyConfig.isTmAlwaysOn()) {
                    Log.warn(TAG, from + ", the device is disconnected from another vpn service or tm always on, try to start tm vpn ...");
                    boolean combined = shouldStartVpn(context);
                    restartVpnIfNeeded(context, from + ", disconnected from another vpn", combined);
                }
                globalState = GlobalVpnState.OFF;
            }
        }
    }

    public static VpnState getState() {
        return stateLiveData.getValue();
    }

    public static void onVpnStopped(Context context) {
        setState(context, VpnState.OFF);
    }

    public static void onVpnStoppedTimeout(Context context) {
        setState(context, VpnState.OFF);
    }

    /**
     * Every state change goes through here. The previous state is captured before the update so
     * that the log and the broadcast can report the transition.
     */
    public static void setState(Context context, VpnState newState) {
        state = getState();

        // The two transient states are set with a time window and a callback that drives the state
        // to OFF, so a start or stop that never completes cannot leave the UI stuck.
        if (newState == VpnState.STARTING) {
            // 10 seconds to start
            stateLiveData.setWithAutoResetCallback(newState, 10000, VpnState.ON, newState, () -> onVpnStopped(context));
        } else if (newState == VpnState.STOPPING) {
            // 5 seconds to stop
            stateLiveData.setWithAutoResetCallback(newState, 5000, VpnState.OFF, newState, () -> onVpnStoppedTimeout(context));
        } else {
            stateLiveData.setValue(newState);
        }
        Log.warn(TAG, state + " --> " + newState + ", Restarting: " + isRestarting());

        // The extras carry enum ordinals, not names, so receivers must decode them with
        // VpnState.values().
        Intent intent = new Intent("ACTION_TMVPN_STATE_CHANGE");
        intent.putExtra("EXTRA_VPN_PREVIOUS_STATE", state.ordinal());
        intent.putExtra("EXTRA_VPN_STATE", newState.ordinal());
        AndroidUtils.sendLocalBroadcast(context, intent);
    }

    public static Collection<String> getSupportedApps(Context context) {
        // Updates the supportedApps field as a side effect, then returns the policy-filtered view
        // with the excluded apps passed again.
        supportedApps = buildSupportedApps(context);
        return AppSettings.sPolicyConfig.filterApps(context, supportedApps, excludedApps);
    }

    public static Collection<String> getTargetApps() {
        Collection<String> supportedApps = VpnUtil.getSupportedApps(AppInfo.appContext);
        Collection<String> targetApps;

        // In non-allow mode the routed set is every installed app except the supported ones, so
        // the supported apps become the ones left out.
        if (!VpnUtil.isAllowModeSetting()) {
            // 非 inAllow 模式下需要取所有应用
            List<String> installedApps = AppListUtil.getInstalledPackages(AppInfo.appContext, true);
            installedApps.removeAll(supportedApps);
            targetApps = installedApps;
        } else {
            targetApps = supportedApps;
        }

        // remove missing packages
        if (targetApps != null) {
            // Uninstalled packages are dropped from whichever collection was chosen. In allow
            // mode, that collection is the one returned by getSupportedApps.
            targetApps.removeIf(VpnUtil::isPackageMissing);
        }

        return targetApps;
    }

    /**
     * Returns false when this device matches an entry in the black_vpn.txt asset, which disables
     * routing for all apps. Each line is read as a manufacturer, a comma, then a model.
     */
    public static boolean loadBlackList() {
        if (blackGuidList == null) {
            // The list is assigned before reading. If an IOException occurs, the lines read so far
            // are kept and the file is not read again.
            blackGuidList = new ArrayList<>();

            LineNumberReader reader = null;
            InputStream inputStream = null;
            try {
                inputStream = GlobalState.getContext().getAssets().open("black_vpn.txt");
                reader = new LineNumberReader(new InputStreamReader(inputStream));
                String line = null;
                while((line = reader.readLine()) != null) {
                    blackGuidList.add(line.trim());
                    Log.debug(TAG, line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AndroidUtils.closeQuietly(reader);
                AndroidUtils.closeQuietly(inputStream);
            }
        }

        //blacklist check
        for (String blackGuid : blackGuidList) {
            if (!TextUtils.isEmpty(blackGuid)) {
                String[] guidRegion = blackGuid.split(",");
                if (guidRegion.length > 1) {
                    // Both the manufacturer and the model must match, and the model comparison
                    // ignores case. For example, a line with a manufacturer and "Pixel 7" matches
                    // a device whose Build.MODEL is "pixel 7".
                    if (DeviceIdGenerator.isManufacturer(guidRegion[0]) && Build.MODEL.equalsIgnoreCase(guidRegion[1])) {
                        return false;
                    }
                }
            }
        }

        Log.info(TAG, "BlackGuidList : " + blackGuidList.toString());
        return true;
    }

    /**
     * A VPN that is already running always counts as startable. Otherwise all of these must hold:
     * no system VPN is active, overlay permission is granted on Android Q and later, the user has
     * enabled the VPN, no start or stop is in progress, and consent is already granted so that
     * prepare returns null.
     */
    public static boolean shouldStartVpn(Context context) {
        if (VpnUtil.isTmVpnRunning()) {
            return true;
        }

        boolean shouldStart = !isSystemVpnActive(context)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(AppInfo.appContext))
                && WtpPreferences.isVpnEnabled()
                && !VpnUtil.isTransitioning()
                && VpnService.prepare(context) == null;

        return shouldStart;
    }

    /**
     * Always-on start needs no activity, because onProxyStarted then calls restartVPNUnSafe. Only
     * an exception thrown synchronously here resets the state to OFF; later failures are handled
     * in onProxyStarted.
     */
    public static void startAlwaysOnVpn(Context context) {
        Log.error(TAG, "startAlwaysOn vpn, current state: " + getState());

        WtpPreferences.setVpnStatus(true);
        setState(context, VpnState.STARTING);
        AppSettings.sPolicyConfig.logEvent("before vpn always on starting");

        try {
            ArrayList<String> appList = new ArrayList<>(VpnUtil.getSupportedApps(context));
            startProxyAndVpn(context, appList, true);
        } catch (Exception e) {
            e.printStackTrace();
            setState(context, VpnState.OFF);
        }
    }

    /**
     * Handles the consent result for request code 3102, the same code that onProxyStarted passes
     * to vpnManager.start. Returns true only when consent was granted and a start was queued.
     */
    public static boolean onVpnResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == 3102) {
            Log.error(TAG, "onVpnDataCallback, result: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                setState(activity, VpnState.PERMITTED);
                // Reuses the list stored by the earlier startVpn. The PERMITTED state lets that
                // second startVpn call pass its state guard.
                startVpnInBackground(activity, appList);
                return true;
            } else {
                setState(activity, VpnState.OFF);
            }
        }
        return false;
    }

    public static void startVpn(ArrayList<String> appList, Activity activity) {
        try {
            Log.error(TAG, "starting vpn, current state: " + getState());
            // Starts only from OFF or PERMITTED and only with a non-empty list, so repeated taps
            // while STARTING or ON do nothing.
            if ((getState() == VpnState.OFF || getState() == VpnState.PERMITTED)
                    && appList != null && appList.size() > 0) {

                setState(activity, VpnState.STARTING);
                AppSettings.sPolicyConfig.logEvent("before vpn starting");
                VpnUtil.appList = appList;
                startProxyAndVpn(activity, appList, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error(TAG, "stop vpn: " + e.getMessage());
            stopVpn(AppInfo.appContext);
        }
    }

    /**
     * Called by VpnProxyManager after it tries to start the local proxy. A missing or non-positive
     * port counts as a failure. A failure resets the restart flag and the state, so that no
     * restart stays pending.
     */
    public static void onProxyStarted(Context context, ArrayList<String> appList, boolean always, Integer proxyPort, Exception err) {
        if (err != null || proxyPort == null || proxyPort <= 0) {
            Log.error(TAG, "Failed to start local proxy");
            if (err != null) {
                err.printStackTrace();
            }
            restartingFlag.setValue(false);
            setState(context, VpnState.OFF);
        } else {
            try {
                VpnManager vpnManager = buildVpnManager(context, appList, proxyPort);
                if (always) {
                    Log.info(TAG, "restartVPNUnSafe: " + vpnManager.restartVPNUnSafe(context));
                } else {
                    // With a non-Activity context and always false, nothing is started here. The
                    // state then stays STARTING until its 10000 ms window ends.
                    if (context instanceof Activity) {
                        vpnManager.start((Activity) context, 3102);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.error(TAG, "stop vpn: " + e.getMessage());
                stopVpn(AppInfo.appContext);
            }
        }
    }

    public static void startProxyAndVpn(Context context, ArrayList<String> appList, boolean always) {
        VpnProxyManager.INSTANCE.startProxy((port, err) -> onProxyStarted(context, appList, always, port, err));
    }

    public static void startVpnInBackground(Activity activity, ArrayList<String> appList) {
        BackgroundExecutor.execute(() -> VpnUtil.startVpn(appList, activity));
    }

    public static VpnManager buildVpnManager(Context context, ArrayList<String> appList, int proxyPort) {
        allowMode.set(isAllowModeSetting());
        Log.error(TAG, "AllowMode: " + allowMode.get()
                + ", BlockEncryptedDns: " + isBlockEncryptedDns()
                + " (" + AbTestConfig.getBlockEcptDns() + ")"
                + ", ProxyPort: " + proxyPort);
        // The traffic handler is attached only when ZTNA is enabled, and the system proxy API on Q
        // mode is used only when ZTNA is disabled, so the two options never apply together.
        return VpnManager.INSTANCE
                .withSessionName(context.getString(SaaSConst.isZtsaMode() ? R.string.title_secure_access : R.string.web_guard))
                .withNativeLogLevel(VpnUtil.getNativeLogLevel())
                .withAllowMode(AppSettings.sPolicyConfig.isAllowMode())
                .withTunIP(ZtsaPreferences.getZtnpTunIp())
                .withProxy("127.0.0.1:" + proxyPort)
                .withHttpPorts(Arrays.asList(httpPorts))
                .withHttpsPorts(Arrays.asList(httpsPorts))
                .withAppList(appList)
                .withBlockEncryptedDns(AppSettings.sPolicyConfig.isBlockEncryptedDns())
                .withVpnTrafficHandler(ZtsaHelper.isZtnaEnabled() ? new VpnTrafficHandler() : null)
                .withUseSystemProxyApiOnQMode(!ZtsaHelper.isZtnaEnabled());
    }

    /**
     * Acts only from ON. Moving to STOPPING before stopping lets onVpnStatusChanged see an
     * expected stop and skip the lost-VPN notification.
     */
    public static void stopVpn(Context context) {
        try {
            Log.info(TAG, "stopping vpn ...");
            if (getState() == VpnState.ON) {
                setState(context, VpnState.STOPPING);
                VpnProxyManager.INSTANCE.stopProxy();
                VpnManager.stop(context);
                VpnUtil.appList = null;
                DomainCache.clear();
                restartingFlag.setValue(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies apps from supportedApps into prepareApps, skipping any already present. When validate
     * is true, only installed packages are copied.
     */
    public static void addApps(Context context, Collection<String> prepareApps, Collection<String> supportedApps, boolean validate) {
        if (supportedApps != null && prepareApps != null) {
            for (String app : supportedApps) {
                if (!prepareApps.contains(app)) {
                    if (!validate || PackageUtil.isPackageInstalled(context, app)) {
                        Log.info(TAG, "add app: " + app);
                        prepareApps.add(app);
                    }
                }
            }
        }
    }

    /**
     * Browsers and installed recommended apps are added first. Excluded, blocked and own-package
     * entries are removed after that, so a removal always wins over an addition.
     */
    public static Collection<String> buildSupportedApps(Context context) {
        Collection<String> supportedApps = new HashSet<>();

        // An empty set is returned for blacklisted devices, without the non-empty fallback that is
        // applied further down.
        if (!loadBlackList()) {
            return supportedApps;
        }

        long st = System.currentTimeMillis();
        Log.info(TAG, "Add browsers ...");
        // 默认添加所有浏览器
        Collection<String> browsers = PackageUtil.getBrowserPackages(context, false);
        addApps(context, supportedApps, browsers, false);

        Log.info(TAG, "Add recommended apps ...");
        addApps(context, supportedApps, Arrays.asList(recommendedApps), true);

        for (String app : excludedApps)
            supportedApps.remove(app);
        supportedApps.removeAll(AbTestConfig.getStoredBlockedApps());

        supportedApps.remove(context.getPackageName());

        // Caches uids for the routed apps so that getPackageForUid can resolve traffic without
        // another package lookup. Negative uids mean the lookup failed and are not stored.
        for (String app : supportedApps) {
            int uid = AppListUtil.getUidForPackage(app);
            if (uid >= 0) {
                uidPackageCache.put(uid, app);
            }
        }

        if (DeviceIdGenerator.isChromebook()) {
            // 不显示 Chrome 同时禁用
            supportedApps.remove("com.android.chrome");
        }

        if (supportedApps.size() == 0) {
            // keep the app list non-empty
            supportedApps.add("com.android.providers.media");
        }

        Log.info(TAG, "getSupportedAppsMap, cost: " + (System.currentTimeMillis() - st));
        return supportedApps;
    }

    /**
     * Category ids outside the name table fall back to index 0. For example, category 99 with a
     * 10-entry table shows the first name. Blacklist or Ss blocks use the blacklist label instead.
     */
    public static void showBlockedNotification(Context context, String blockDomain, BlockInfo blockInfo) {
        int categoryId = blockInfo.category;
        if (categoryId < 0 || categoryId >= TypeNameResources.riskTypeNames.length) {
            categoryId = 0;
        }
        String riskType = context.getString(
                !blockInfo.isBlackOrSs()
                        ? TypeNameResources.riskTypeNames[categoryId] : R.string.on_black_list);

        String description = riskType + ": " + blockDomain;
        Log.debug(TAG, "setBlockedNotification: " + description);

        // A fixed notification id is used, so each new block replaces the previous notification
        // instead of stacking.
        NotificationHelper.showNotification(context, "NTF_CHANNEL_MSG", 40020,
                new Intent(context.getApplicationContext(), WtpHistoryActivity.class),
                context.getString(R.string.vpn_block_notification_title),
                description);
    }

    public static void showVpnLostNotification(Context context) {
        Intent intent = AppInitializer.createMainIntent(context);
        // Uses id 40010, the same id that cancelVpnLostNotification cancels when the VPN is
        // running again.
        NotificationHelper.showNotification(context, "NTF_CHANNEL_MSG", 40010, intent,
                context.getString(R.string.vpn_lost_notification_title), context.getString(R.string.vpn_lost_notification_desc));
    }

    public static void cancelVpnLostNotification(Context context) {
        NotificationCanceller.cancelNotification(context, 40010);
    }

    /**
     * Maps VpnManager status codes onto VpnState. STATUS_PRE_START, and any other code, changes
     * nothing.
     */
    public static void onVpnStatusChanged(Context context, Integer status) {
        Log.error(TAG, "VPNManager Status: " + getStatusName(status) + ", Restarting: " + isRestarting());
        if (status == VpnManager.STATUS_RUNNING) {
            setState(context, VpnState.ON);
            cancelVpnLostNotification(context);
        } else if (status == VpnManager.STATUS_STOP
                || status == VpnManager.STATUS_START_FAIL
                || status == VpnManager.STATUS_STOP_EXIT) {
            // The notification is shown only for an unexpected drop: not while stopping, not when
            // already OFF, and not while a restart is in progress.
            if (!(getState() == VpnState.STOPPING
                    || getState() == VpnState.OFF
                    || isRestarting())) {
                // VPN lost notification
                showVpnLostNotification(context);
            }
            setState(context, VpnState.OFF);

            if (!isRestarting()) {  // not reported while restarting
                AppSettings.sPolicyConfig.logVpnEvent("VPN OFF");
            }
        }
    }

    /**
     * Syncs with a VPN that is already running before observing, then observes forever. Each call
     * adds one more observer, so it should be called once.
     */
    public static void observeVpnStatus(Context context) {
        Integer status = statusLiveData().getValue();
        if (status != null && status == VpnManager.STATUS_RUNNING) {
            setState(context, VpnState.ON);
        }

        VpnUtil.statusLiveData().observeForever(status1 -> {
            onVpnStatusChanged(context, status1);
        });
    }

    /**
     * Runs checkVpnConnection on a background thread, because it sleeps between polls.
     */
    public static void checkVpnAsync(Context context, boolean checkDNS, int maxAttempt, int timeout, String from) {
        BackgroundExecutor.execute(() -> checkVpnConnection(timeout, context, from, checkDNS, maxAttempt));
    }

    public static boolean isAllowModeSetting() {
        return AppSettings.sPolicyConfig.isAllowMode();
    }

    public static boolean isAllowModeActive() {
        return allowMode.get();
    }

    /**
     * A restart in progress also counts as active, so the UI does not flicker to off while the VPN
     * is being restarted.
     */
    public static boolean isVpnActive() {
        return isTmVpnRunning() || isRestarting();
    }

    public static boolean isVpnPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }

    // The running VPN was built for another allow mode than the settings now give.
    public static boolean isReconfigureNeeded() {
        return isAllowModeActive() != isAllowModeSetting();
    }

    public static boolean isBlockEncryptedDns() {
        return AppSettings.sPolicyConfig.isBlockEncryptedDns();
    }

    public static String getProtocolPrefix(int port) {
        String type = "http://";
        switch (port) {
            case 80:
            case 3128:
            case 8080:
            case 8081:
            case 8090:
            default:
                break;
            case 443:
            case 8443:
                type = "https://";
                break;
        }
        return type;
    }

    /**
     * Only 443 and 8443 give "https". Every other port, including 80 and 8080, gives "default".
     */
    public static String getPortType(int port) {
        String portType = "default";
        switch (port) {
            case 80:
            case 3128:
            case 8080:
            case 8081:
            case 8090:
                break;
            case 443:
            case 8443:
                portType = "https";
                break;
        }
        return portType;
    }

    public static ArrayList<String> getAppList() {
        return appList;
    }

    /**
     * Negative uids give null. Cache misses are resolved through AppListUtil and stored. An empty
     * or null name becomes "uid-" plus the number, for example "uid-10123".
     */
    public static String getPackageForUid(int uid) {
        final boolean unknownUid = uid < 0;
        if (unknownUid) {
            return null;
        }

        String packageName = uidPackageCache.get(uid);
        if (packageName == null) {
            packageName = AppListUtil.getPackageNameForUid(uid);
            uidPackageCache.put(uid, packageName);
        }
        if (TextUtils.isEmpty(packageName)) {
            packageName = "uid-" + uid;
        }

        return packageName;
    }
}
