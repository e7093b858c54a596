/*
 * Reacts to connectivity and Wi-Fi broadcasts by recording the Wi-Fi state in a static flag. Every
 * broadcast under a valid license posts a network-changed event and, when VPN is enabled, starts
 * an asynchronous VPN check. Only when the Wi-Fi state flips does it go further. In that case it
 * resyncs time in the background, requests a Wi-Fi check, posts a connected or closed event, and
 * registers for an FCM token if none is stored.
 */
package com.pelsavio.entsecurity.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FcmTokenRegistrar;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.unified.helpers.TimeUtils;

import org.greenrobot.eventbus.EventBus;

import app.support.BackgroundExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

import app.zenderen.ConnectionChecker;
import app.zenderen.AndroidUtils;

import app.wifi2.WifiCheckThrottle;

import app.evdevan.WtpPreferences;

import agent.core.AppSettings;

/*
 * 网络变化检查，如果WiFi连接会检查新的接入点
 */
public class NetworkChangedReceiver extends BroadcastReceiver {

    /**
     * Static, so the last Wi-Fi state survives across receiver instances. It starts false, so a
     * first broadcast with Wi-Fi up counts as a change.
     */
    public static final AtomicBoolean wifiConnected = new AtomicBoolean(false);

    /*
     * 刷新设备状态: 检查并重新同步时间
     */
    public static void refreshDeviceState() {
        // Runs on a background thread, so the one-second wait blocks only the worker.
        AndroidUtils.sleep(1000);
        if (StringHelper.isNetworkAvailable() && !TimeUtils.isSynced()) {
            TimeUtils.requestSync();
        }
    }

    public static void setupIfNeeded(Context context) {
        // Registration happens only when no token is stored and Play services are available; the
        // retry count is reset so the fetch starts fresh.
        if (TextUtils.isEmpty(PreferenceStore.getFcmToken()) //fcm_token未注册
                && FcmTokenRegistrar.isPlayServicesAvailable(context.getApplicationContext())) {
            FcmTokenRegistrar.resetRetryCount();
            FcmTokenRegistrar.fetchToken(context.getApplicationContext(), false);
        }
    }

    /**
     * Returns true only when the extras carry a NetworkInfo for a VPN network in the DISCONNECTED
     * state; any other case, or a failure reading it, gives false.
     */
    public boolean isVpnDisconnected(Bundle bundle) {
        boolean ret = false;
        try {
            if (bundle != null) {
                NetworkInfo networkInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.info("NetworkChangedReceiver", "Network changed, networkInfo: " + networkInfo);
                if (networkInfo != null
                        && networkInfo.getType() == ConnectivityManager.TYPE_VPN
                        && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //CONNECTIVITY_ACTION + WIFI_STATE_CHANGED
        ConnectionChecker checker = new ConnectionChecker(context);
        boolean networkOn = checker.isConnected();
        boolean nextWifi = checker.isWifiConnected();
        // Stores the new state and returns the one seen by the previous broadcast in a single
        // atomic step.
        boolean prevWifi = wifiConnected.getAndSet(nextWifi);
        Bundle bundle = intent.getExtras();
        Log.warn("NetworkChangedReceiver", "Network changed, onReceive: " + intent.getAction()
                + ", network status: " + networkOn + ", current wifi status: " + nextWifi
                + ", previous wifi status: " + prevWifi + ", " + bundle);
        // The Wi-Fi state is recorded before this check, so a change that happens while unlicensed
        // is not reported later.
        if (!AppSettings.sLicenseManager.isValid()) {
            return;
        }
        //通知网络变化
        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_NETWORK_CHANGED));
        //检查VPN状态并恢复
        if (WtpPreferences.isVpnEnabled()) {
            // Runs on every broadcast, whether or not the Wi-Fi state changed.
            VpnUtil.checkVpnAsync(context.getApplicationContext(), isVpnDisconnected(bundle), 5,
                    3_000, "Network changed");
        }
        //Wi-Fi连接状态不变
        if (nextWifi == prevWifi) {
            return;
        }

        //connection changed, check whether time changed
        if (!TimeUtils.isSynced()) {
            BackgroundExecutor.execute(NetworkChangedReceiver::refreshDeviceState);
        }
        //triggered when connected/disconnected
        WifiCheckThrottle.requestWifiCheck();
        //wifi连接状态变化
        EventBus.getDefault().post(new BaseEvent(
                nextWifi ? BaseEvent.EventType.ACTION_WIFI_CONNECTED : BaseEvent.EventType.ACTION_WIFI_CLOSED));
        // The token setup runs off the receiver thread and uses the application context taken from
        // this context.
        BackgroundExecutor.execute(() -> setupIfNeeded(context));
    }
}
