/*
 * Binds to Tun2HttpVpnService, which hosts the SWG agent, and starts or stops that agent through
 * its remote interface. Binding is asynchronous: bindService returns at once, and
 * onServiceConnected later stores the interface and starts the agent if it is not connected and a
 * token or cookie exists. startSwg chooses a cookie login or a token login and passes
 * SwgCallbacks.callback, whose methods later report success or failure. The singleton's bound flag
 * and remoteService are the shared state. onServiceDisconnected, onSwgDied and unbindService reset
 * them. Each status change is written to ZtsaPreferences and announced by an EventBus post.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.about.AppInfo;
import app.about.DeviceUtils;
import app.core.AppPrefs;
import app.core.ZtsaDiedTracker;
import app.zenderen.AndroidUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.tmws.android.agent.tun.proxy.service.Tun2HttpVpnService;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.unified.helpers.TimeUtils;
import com.pelsavio.ztsaClient.IRemoteSwgService;

import java.util.concurrent.atomic.AtomicBoolean;

public class SwgAgent {
    /**
     * Set true on connect and false on disconnect. unbindService clears it with getAndSet, so only
     * one caller actually unbinds.
     */
    public final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Null until the service connects. startSwg and stopSwg return without doing anything while it
     * is null.
     */
    public IRemoteSwgService remoteService = null;
    public ServiceConnection serviceConnection;

    /**
     * Every static method works through this one object, so bind and unbind pass the same
     * ServiceConnection, which Android needs in order to match them.
     */
    public static final SwgAgent instance = new SwgAgent();

    public SwgAgent() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className,
                                           final IBinder service) {
                Log.info("Ztsa.SwgAgent", "onServiceConnected");
                bound.set(true);
                remoteService = IRemoteSwgService.RemoteSwgServiceStub
                        .asInterface(service);
                // Auto-start happens only when the agent is not already connected and a credential
                // exists. Otherwise connecting just stores the interface.
                if (!ZtsaPreferences.isSwgConnected()) {
                    if (ZtsaHelper.hasSwgToken() || !TextUtils.isEmpty(ZtsaPreferences.getSwgCookie())) {
                        startSwgAgent("onServiceConnected", false);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                Log.info("Ztsa.SwgAgent", "onServiceDisconnected");
                bound.set(false);
                remoteService = null;
                // The service side went away without an unbind, so the status is forced to STOPPED
                // here and no stop call is sent.
                ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_STOPPED));
            }
        };
    }

    public static void startSwgAgent(String why, boolean updateToken) {
        startSwg(why, updateToken);
    }

    public static IRemoteSwgService getRemoteService() {
        return instance.remoteService;
    }

    public static boolean isBound() {
        // Both must hold. After unbindService the flag is false while remoteService may still be
        // set, so this returns false.
        return instance.remoteService != null && instance.bound.get();
    }

    public static void loginThenStart(Context context) {
        // A stored cookie skips the web login. Otherwise ZtnpWebView opens with reason 2, the bit
        // it reads as "start SWG after login".
        if (!TextUtils.isEmpty(ZtsaPreferences.getSwgCookie())) {
            Log.info("Ztsa.SwgAgent", "already logged in, start swg by cookie ...");
            bindThenStart("login via webview");
        }
        else {
            Intent intent = new Intent(context, ZtnpWebView.class).putExtra("EXTRA_REASON", 2);
            context.startActivity(intent);
        }
    }

    public static synchronized void bindService(Context context) {
        try {
            // The start does not happen here. It follows in onServiceConnected once the bind
            // completes. The method is synchronized with the unbind methods.
            if (!isBound()) {
                Log.info("Ztsa.SwgAgent", "bind service ...");
                Intent intent = new Intent(context, Tun2HttpVpnService.class);
                context.bindService(intent, instance.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void bindThenStart(String why) {
        // If already bound, start at once. If not, bind and let onServiceConnected start the
        // agent, which it does only when a token or cookie is stored.
        if (isBound()) {
            startSwg(why + ", bindThenStart, service is already bound", false);
        }
        else {
            Log.info("Ztsa.SwgAgent", why + ", bindService");
            bindService(AppInfo.appContext);
        }
    }

    public static void onSwgDied() {
        Log.error("Ztsa.SwgAgent", "Swg progress died");
        ZtsaDiedTracker.reportZtsaDied();
        ZtsaPreferences.setErrorCode(SwgCallbacks.ERROR_PROGRESS_DIED);
        ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
        stopAndUnbind(AppInfo.appContext, "Progress Died");
        // Cleared here as well because unbindService resets only the bound flag, not the
        // interface.
        instance.remoteService = null;
        org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_ERROR));
        ZtsaHelper.reloadAppData();
    }

    public static void startSwg(String why, boolean updateToken) {
        // While unbound this returns quietly. Callers such as bindThenStart bind first.
        if (instance.remoteService == null) {
            return;
        }
        // A start requested while preferences report a status transition is dropped, not queued.
        if (ZtsaPreferences.isSwgTransitioning()) {
            return;
        }
        Log.info("Ztsa.SwgAgent", "start swg: " + why);
        try {
            ZtsaPreferences.setErrorCode(0);
            // A token update (updateToken true) keeps the current status and posts no
            // SWG_STARTING, so the UI does not show a reconnect.
            if (!updateToken) {
                ZtsaPreferences.transitionSwgStatus(ZtsaStatus.CONNECTING, ZtsaStatus.CONNECTED, ZtsaStatus.STOPPED);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_STARTING));
            }
            if (!TextUtils.isEmpty(ZtsaPreferences.getSwgCookie()) && !AppPrefs.isLoggedIn()) {
                getRemoteService().swgAgentStart(StringHelper.getJwtCid(AppPrefs.getActiveToken()), PreferenceStore.getDeviceId(), ZtsaPreferences.getZtsaUser(), ZtsaPreferences.getSwgFqdnServer(), ZtsaPreferences.getSwgCookie(), SwgCallbacks.callback);
            }
            else if (ZtsaHelper.hasSwgToken()) {
                getRemoteService().swgAgentStartFast(StringHelper.getJwtCid(AppPrefs.getActiveToken()), PreferenceStore.getDeviceId(), ZtsaPreferences.getZtsaUser(), ZtsaPreferences.getSwgFqdnServer(), ZtsaPreferences.getSwgToken(), SwgCallbacks.callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_ERROR));
        }
    }

    public static void stopSwg(String why) {
        if (instance.remoteService == null) {
            return;
        }
        Log.info("Ztsa.SwgAgent", "stop due to " + why);
        // Marks STOPPING before the remote stop call. A RemoteException from that call is only
        // logged.
        ZtsaPreferences.transitionSwgStatus(ZtsaStatus.STOPPING, ZtsaStatus.STOPPED, ZtsaStatus.STOPPED);
        org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_STOPPING));
        //Call RemoteService
        try {
            instance.remoteService.swgAgentStop();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void stopAndUnbind(Context context, String why) {
        try {
            // A stop is sent only when the agent is connected or connecting, but the unbind is
            // always attempted.
            if (ZtsaPreferences.isSwgConnected() || ZtsaPreferences.isSwgConnecting()) {
                stopSwg(why);
            }
            unbindService(context, why);
        }
        catch (Exception e) {
        }
    }

    public static synchronized void unbindService(Context context, String why) {
        try {
            // Android does not call onServiceDisconnected after unbindService, so the STOPPED
            // status and the SWG_STOPPED event are produced here.
            if (isBound() && instance.bound.getAndSet(false)) {
                Log.info("Ztsa.SwgAgent", "unbind service due to " + why);
                context.unbindService(instance.serviceConnection);
                ZtsaPreferences.setSwgStatus(ZtsaStatus.STOPPED);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.SWG_STOPPED));
            }
        }
        catch (Exception e) {

        }
    }

    public static void checkStartVpn(Context context, String why, boolean updateToken) {
        Log.error("Ztsa.SwgAgent", "checkStartVpnWithSwg: " + why);
        // There are three cases. VPN running and connected with updateToken set: refresh the
        // token. VPN running otherwise: bind and start if auto-connect is allowed. VPN not
        // running: hand off to restartVpnIfNeeded.
        if (VpnUtil.isTmVpnRunning()) {
            if (ZtsaPreferences.isSwgConnected() && updateToken) {
                updateToken();
            }
            else if (ZtsaHelper.canAutoConnectSwg()) {
                SwgAgent.bindThenStart(why);
            }
        } else {
            // The last argument is true when the VPN has been prepared (the user has granted VPN
            // consent), so it can start without asking.
            VpnUtil.restartVpnIfNeeded(context, why, VpnUtil.isVpnPrepared(context));
        }
    }

    /**
     * Returns whether a bypass for appKey is active now. The expiry is in seconds and is stored
     * even when it is 0. In debug mode with an authorized key, at now = 10,000,000 ms the expiry
     * is 10,000 + 1800 = 11,800 s, and 10,000,000 <= 11,800,000 gives true. An empty remote result
     * gives 0 and so false.
     */
    public static boolean checkTempBypass(String appKey) {
        try {
            if (!TextUtils.isEmpty(appKey) && isBound()) {
                long expireTime;
                if (AppInfo.debugMode && DeviceUtils.isAuthorized(appKey)) {
                    expireTime = TimeUtils.now() / 1000 + 1800;
                }
                else {
                    String accessToken = StringHelper.getJwtCid(AppPrefs.getActiveToken());
                    String result = getRemoteService().verifyBypassKey(accessToken, appKey);
                    Log.info("Ztsa.SwgAgent", "checkTempBypass, expiredTime: " + result);
                    if (!TextUtils.isEmpty(result)) {
                        expireTime = AndroidUtils.safeParseLong(result);
                    }
                    else {
                        // An empty reply counts as expired, which makes the check below false.
                        expireTime = 0;
                    }
                }
                ZtsaPreferences.setSwgBypassExpTime(expireTime);
                long now = TimeUtils.now();
                return now <= expireTime * 1000;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the same start path with updateToken true, so it uses the credentials currently in
     * preferences.
     */
    public static void updateToken() {
        startSwgAgent("update token", true);
    }
}
