/*
 * Manages one bound connection to the remote service run by ZtnpConnManageService and drives its
 * start, stop and error-restart cycle. Callers go through login or startOrBind: when unbound,
 * bindZtnp binds and onServiceConnected starts the remote once the stub arrives; when bound,
 * startRemote calls start or startFast directly. Failures reported by the callbacks go to
 * retryOnError, which runs restartOnError on a background thread up to three times; each run
 * stops, unbinds and, after a delay, rebinds through checkStartOnError. All state lives in the
 * shared instance: the bound flag, the remote stub, the restart flag and counter, and a
 * one-element array used as a wait/notify monitor.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.unified.helpers.TimeUtils;
import com.pelsavio.ztnpClient.ZtnpConnManageService;
import com.pelsavio.ztsaClient.IRemoteZtnpService;

import app.support.BackgroundExecutor;
import app.support.ObservableValue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.core.ZtsaDiedTracker;
import app.zenderen.AndroidUtils;
import com.pelsavio.unified.helpers.PreferenceStore;

public class ZtnpAgent {
    private static final String TAG = "Ztsa.ZtnpAgent";

    /**
     * Process-wide singleton; every static method reads and writes this one instance's fields.
     */
    public static final ZtnpAgent instance = new ZtnpAgent();

    /**
     * Set on connect and cleared by disconnect or unbindZtnp; isBound also needs remoteService
     * non-null, so the two must agree.
     */
    public final AtomicBoolean bound = new AtomicBoolean(false);
    public IRemoteZtnpService remoteService = null;
    /**
     * Written by bindZtnp just before bindService and read later in onServiceConnected to decide
     * whether to start right after binding.
     */
    public boolean startAfterBind = false;
    /**
     * True while an error-driven restart is pending; restartOnError sets it with a 60-second
     * auto-reset, and resetRestartingFlag clears it.
     */
    public final ObservableValue<Boolean> restartFlag = new ObservableValue<>("ZtnpRestartFlag", false);
    /**
     * Restart attempts in the current failure sequence; retryOnError compares the value before
     * incrementing against 3.
     */
    public final AtomicInteger restartCount = new AtomicInteger(0);

    /**
     * Element 0 records that traffic started; the array object itself is the monitor shared by
     * awaitTraffic and notifyTrafficStart.
     */
    public final boolean[] trafficLock = new boolean[]{false};

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.info(TAG, "onServiceConnected");

            bound.set(true);
            remoteService = IRemoteZtnpService.RemoteZtnpServiceStub.asInterface(service);

            // Starts only when the bind asked for it and the feature is not paused; with a token
            // the cookie argument is null, so startRemote takes the startFast path.
            if (!ZtsaSettings.isPaused() && startAfterBind) {
                startRemote(ZtsaHelper.hasZtnpToken() ? null : ZtsaPreferences.getZtnpCookie());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.info(TAG, "onServiceDisconnected");
            bound.set(false);
            remoteService = null;
            // An unexpected disconnect is reported as STOPPED with the same event an explicit stop
            // produces.
            ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_STOPPED));
        }
    };

    public static synchronized void unbindZtnp(Context context, String reason) {
        try {
            if (isBound()) {
                // getAndSet makes the unbind happen once even if two callers pass isBound;
                // synchronized together with bindZtnp so bind and unbind don't interleave.
                if (instance.bound.getAndSet(false)) {
                    Log.info(TAG, "unbind service due to " + reason);
                    context.unbindService(instance.serviceConnection);
                }
            }
        } catch (Exception e) {
            // An exception from unbindService, such as for a connection that isn't registered, is
            // printed and swallowed.
            e.printStackTrace();
        }
    }

    public static void stopAndUnbind(String reason, boolean relogin) {
        // A relogin stop keeps the stored error code; otherwise setNotLoggedError may replace it
        // with 90000.
        if (!relogin)
            setNotLoggedError();
        stopZtnp(reason);
        unbindZtnp(AppInfo.appContext, reason);
    }

    public static void awaitTraffic() {
        synchronized (instance.trafficLock) {
            try {
                Log.error(TAG, "start waiting ...");
                // Returns on notifyAll from notifyTrafficStart or after 120 * 1000 = 120000 ms,
                // whichever comes first; an interrupt is printed and also ends the wait.
                instance.trafficLock.wait(120 * 1000);
                Log.error(TAG, "stop waiting.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void notifyTrafficStart() {
        Log.error(TAG, "startCheckingTraffic");
        synchronized (instance.trafficLock) {
            // Set under the same monitor, so a thread woken by notifyAll sees it as true.
            instance.trafficLock[0] = true;
            instance.trafficLock.notifyAll();
            Log.error(TAG, "notifyAll");
        }
    }

    public static void stopZtnp(String reason) {
        // Without a stub nothing happens, so status and events stay unchanged.
        if (instance.remoteService != null) {
            Log.info(TAG, "stop due to " + reason);
            instance.trafficLock[0] = false;
            // Status goes to STOPPING with a 2000 ms window; both target states passed are
            // STOPPED.
            ZtsaPreferences.transitionZtnpStatus(ZtsaStatus.STOPPING, 2000, ZtsaStatus.STOPPED, ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_STOPPING));
            // The binder call runs off the caller's thread; stopRemote rereads remoteService and
            // skips the call if it was cleared meanwhile.
            BackgroundExecutor.execute(ZtnpAgent::stopRemote);
        }
    }

    public static void login(Context context) {
        resetRestartingFlag("login");
        // A new web login is needed when no cookie is stored or the last update time, multiplied
        // by 1000 to compare in milliseconds with TimeUtils.now, is already past.
        if (TextUtils.isEmpty(ZtsaPreferences.getZtnpCookie()) || ZtsaPreferences.getLastUpdateTime() * 1000L < TimeUtils.now()) {
            ZtsaPreferences.setZtnpCookie(null);

            // EXTRA_REASON is 1 by default and 3 when enrolled but not signed in.
            int reason = 1;
            if (ZtsaSettings.isEnrolled() && !ZtsaSettings.isSignedIn()) {
                reason = 3;
            }
            context.startActivity(new Intent(context, ZtnpWebView.class).putExtra("EXTRA_REASON", reason));
        } else {
            Log.debug(TAG, "already logged in, start ztnp by cookie ...");
            startOrBind();
        }
    }

    public static void logout() {
        // Token and cookie are cleared first; the non-relogin stop then may record the
        // not-logged-in error.
        ZtsaPreferences.setZtnpToken(null);
        ZtsaPreferences.setZtnpCookie(null);
        resetRestartingFlag("logout");
        stopAndUnbind("logout", false);
    }

    public static void onProgressDied(String info) {
        Log.error(TAG, "Ztnp progress died: " + info);
        PreferenceStore.setCrashed("remote", true);
        ZtsaDiedTracker.reportZtsaDied();
        // 94444 is named ERROR_PROGRESS_DIED in getErrorName.
        ZtsaPreferences.setZtnpError(94444);
        ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
        unbindZtnp(AppInfo.appContext, "progress died");
        // unbindZtnp clears only the bound flag, so the stub is dropped here to make isBound and
        // stopZtnp treat the service as gone.
        instance.remoteService = null;
        org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_ERROR));
        ZtsaHelper.reloadAppData();
    }

    public static void checkStartOnError(String reason) {
        // With a token, a restart happens only while the restart flag is set and the feature is
        // neither paused nor busy; without one the restart is abandoned and reported as an error.
        if (ZtsaHelper.hasZtnpToken()) {
            if (!ZtsaSettings.isPaused() && !ZtsaSettings.isBusy() && isRestartFlagSet()) {
                Log.info(TAG, "checkStartOnError, bindThenStart, " + reason);
                startOrBind();
            }
        } else {
            resetRestartingFlag("Invalid token, " + reason);
            ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_ERROR));
        }
    }

    public static void setNotLoggedError() {
        // A stored force-logout code or a pending restart keeps its error instead of being
        // overwritten with 90000 (ERROR_NOT_LOGIN).
        if (!ZtnpCallbacks.isForceLogoutCode(ZtsaPreferences.getZtnpErrorCode()) && !isRestartFlagSet()) {
            ZtsaPreferences.setZtnpError(90000);
        }
    }

    public static IRemoteZtnpService getRemoteService() {
        return instance.remoteService;
    }

    public static boolean isRestartFlagSet() {
        return instance.restartFlag.getValue();
    }

    public static boolean isBound() {
        return instance.remoteService != null && instance.bound.get();
    }

    public static void startOrBind() {
        // Bound: start now, passing the cookie only when no token exists; unbound: bind and let
        // onServiceConnected start it.
        if (isBound()) {
            startRemote(ZtsaHelper.hasZtnpToken() ? null : ZtsaPreferences.getZtnpCookie());
        } else {
            bindZtnp(AppInfo.appContext, true);
        }
    }

    public static void resetRestartingFlag(String reason) {
        Log.info(TAG, "reset restarting flag, " + reason);
        instance.restartFlag.setValue(false);
        instance.restartCount.set(0);
    }

    public static void retryOnError(final int error) {
        // getAndIncrement returns the old count, so 0, 1 and 2 schedule a restart and the fourth
        // failure (old count 3) gives up, stopping as relogin so the current error code stays.
        if (instance.restartCount.getAndIncrement() < 3) {
            // restartOnError sleeps for up to 30 seconds, so it runs on the background executor
            // and not on the callback thread.
            BackgroundExecutor.execute(() -> restartOnError(error));
        } else {
            Log.error(TAG, "time out to restart on: " + ZtnpCallbacks.getErrorName(error));
            instance.restartFlag.setValue(false);
            stopAndUnbind("timeout to restart on " + ZtnpCallbacks.getErrorName(error), true);
        }
    }

    public static void stopOnRestartFailed() {
        ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
        org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_ERROR));
    }

    public static void restartOnError(final int error) {
        // Online, the actual error is stored; offline, 90200 (ERROR_NETWORK) is stored with a 5 *
        // 60 * 1000 = 300000 ms timeout.
        if (StringHelper.isNetworkAvailable()) {
            ZtsaPreferences.setZtnpError(error);
        } else {
            ZtsaPreferences.setZtnpErrorWithTimeout(90200, 5 * 60 * 1000);
        }

        // The flag becomes true only if the feature is enabled and a token or cookie exists; the
        // other arguments give the 60000 ms auto-reset and stopOnRestartFailed as its callback.
        instance.restartFlag.setWithAutoResetCallback(ZtsaHelper.isZtnaEnabled() && (ZtsaHelper.hasZtnpToken() || !TextUtils.isEmpty(ZtsaPreferences.getZtnpCookie())), 60 * 1000, false, false, ZtnpAgent::stopOnRestartFailed);

        // relogin true keeps the error code just stored.
        stopAndUnbind("restartOnError " + error, true);

        // When no restart is possible, the counter is reset so the next failure sequence gets its
        // full three attempts.
        if (!instance.restartFlag.getValue()) {
            instance.restartCount.set(0);
            return;
        }

        Log.info(TAG, "restart on: " + ZtnpCallbacks.getErrorName(error) + ", retry: " + instance.restartCount.get());

        // Only token-based restarts go on from here; a cookie alone sets the flag but does not
        // reach checkStartOnError.
        if (ZtsaHelper.isZtnaEnabled() && ZtsaHelper.hasZtnpToken() && !ZtsaSettings.isPaused()) {
            // Waits 15000 ms before the restart check, or 30000 ms in all when still offline;
            // checkStartOnError then rechecks the flag, which may have been cleared meanwhile.
            AndroidUtils.sleep(15000);
            if (StringHelper.isNetworkAvailable()) {
                checkStartOnError("NetAvailable, " + ZtnpCallbacks.getErrorName(error) + ", retry: " + instance.restartCount.get());
            } else {
                // without network, wait once more before retrying
                AndroidUtils.sleep(15000);
                checkStartOnError(ZtnpCallbacks.getErrorName(error) + ", retry: " + instance.restartCount.get());
            }
        }
    }

    public static synchronized void bindZtnp(Context context, boolean startAfterBind) {
        try {
            // A call while already bound is ignored, including its startAfterBind value.
            if (!isBound()) {
                Log.info(TAG, "bind service ...");
                instance.startAfterBind = startAfterBind;
                // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected
                // arrives later on the main thread.
                context.bindService(new Intent(context, ZtnpConnManageService.class), instance.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startRemote(String cookie) {
        if (instance.remoteService != null) {
            try {
                Log.info(TAG, "start ...");
                // Status shows CONNECTING with a 15 * 1000 = 15000 ms window and CONNECTED and
                // STOPPED as targets; onStartSuccess sets CONNECTED directly.
                ZtsaPreferences.transitionZtnpStatus(ZtsaStatus.CONNECTING, 15 * 1000, ZtsaStatus.CONNECTED, ZtsaStatus.STOPPED);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_STARTING));
                // A null or empty cookie selects startFast, which passes no cookie, last update
                // time or JWT cid.
                if (TextUtils.isEmpty(cookie)) {
                    instance.remoteService.startFast(ZtsaPreferences.getZtsaUser(), PreferenceStore.getDeviceId(), ZtsaPreferences.getZtnpFqdnServer(), ZtnpCallbacks.callback);
                } else {
                    instance.remoteService.start(ZtsaPreferences.getZtsaUser(), PreferenceStore.getDeviceId(), ZtsaPreferences.getZtnpFqdnServer(), cookie,
                            ZtnpCallbacks.callback, ZtsaPreferences.getLastUpdateTime(), StringHelper.getJwtCid(AppPrefs.getActiveToken()));
                }
            } catch (RemoteException e) {
                // A failed binder call is reported as STOPPED with an error event; no retry is
                // scheduled here.
                Log.error(TAG, "onServiceConnected, failed to start with cookie");
                e.printStackTrace();
                ZtsaPreferences.setZtnpStatus(ZtsaStatus.STOPPED);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_ERROR));
            }
        }
    }

    public static void stopRemote() {
        try {
            // A local copy keeps a concurrent null assignment between the check and the call from
            // causing a NullPointerException.
            IRemoteZtnpService service = instance.remoteService;
            if (service != null) {
                service.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
