package com.pelsavio.entsecurity.common.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.Services;
import com.pelsavio.pacproxy.services.TrendProxyService;
import com.pelsavio.pacproxy.services.UrlCheckService;
import com.pelsavio.trendvpn.core.ContentShieldService;
import com.pelsavio.trendvpn.core.VpnUrlChecker;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.evdevan.WtpPreferences;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import net.obtedex.VpnProxyManager;

/** The VPN restarts when an app of its list is installed or removed (not for other apps) and when a network change brings other DNS servers, and starts on the always-on broadcast. */
@RunWith(RobolectricTestRunner.class)
public class VpnRestartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        AppInfo.appContext = app;
        usePolicy();
        install("com.example.browser", 10101, true);
        install("com.example.game", 10102, false);
        ShadowVpnService.setPrepareResult(null);
        WtpPreferences.setVpnStatus(true);
        VpnUtil.restartingFlag.setValue(false);
        Services.dropProxyBinding(app); // none left by an earlier test
        // a (re)start brings the local proxy up: its services bind in process
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UrlCheckService.class),
                Robolectric.buildService(UrlCheckService.class).create().get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrendProxyService.class),
                Robolectric.buildService(TrendProxyService.class).create().get().onBind(new Intent()));
    }

    private static void usePolicy() {
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "filterApps": return a[1];
                        case "isAllowMode":
                        case "isProtectionEnabled": return true;
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    @After
    public void tearDown() throws InterruptedException {
        // each test starts the VPN: let the proxy come up and the tunnel be asked for before stopping
        waitFor(this::tunnelStarted);
        VpnProxyManager.INSTANCE.stopProxy();
        Enrolled.unenroll();
    }

    private boolean tunnelStarted() {
        Intent next = shadowOf(app).getNextStartedService();
        return next != null && ContentShieldService.class.getName().equals(next.getComponent().getClassName());
    }

    private void install(String pkg, int uid, boolean browser) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (!browser) return;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("http://www.vendor.example")), ri);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    @Test
    public void installOfAListedAppRestartsTheRunningVpnAndOtherAppsDoNot() throws InterruptedException {
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.ON);
        Robolectric.buildService(VpnUrlChecker.class).create().get().onBind(new Intent());
        VpnUtil.allowMode.set(true);
        assertTrue(VpnUtil.isTmVpnRunning());
        List<Integer> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getIntExtra("EXTRA_VPN_STATE", -1)); }
        }, new IntentFilter("ACTION_TMVPN_STATE_CHANGE"));
        VpnAppChangedReceiver receiver = new VpnAppChangedReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no restart for an app outside the list", states.isEmpty());

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.browser")));
        assertTrue(waitFor(() -> states.contains(VpnUtil.VpnState.STARTING.ordinal())));
    }

    @Test
    public void alwaysOnBroadcastStartsTheVpn() throws InterruptedException {
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        WtpPreferences.setVpnStatus(false);

        app.sendBroadcast(new Intent("com.pelsavio.trendvpn.ACTION_START_BY_ALWAYS_ON").setPackage(app.getPackageName()));

        assertTrue(waitFor(() -> VpnUtil.getState() == VpnUtil.VpnState.STARTING));
        assertTrue(WtpPreferences.isVpnEnabled());
    }

    @Test
    public void aDisconnectedAlwaysOnVpnThatMayStartRestartsWithoutAskingForConsent() throws InterruptedException {
        PolicyConfig policy = AppSettings.sPolicyConfig;
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> "isTmAlwaysOn".equals(m.getName()) ? Boolean.TRUE : m.invoke(policy, a));
        ShadowSettings.setCanDrawOverlays(true);
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);

        VpnUtil.checkVpnConnection(0, app, "test", false, 1);

        assertTrue(waitFor(() -> VpnUtil.getState() == VpnUtil.VpnState.STARTING));
        assertNull("no consent screen", shadowOf(app).getNextStartedActivity());
    }

    private void setDns(String server) throws UnknownHostException {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getByName(server)));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    private static int dnsReads() {
        return (int) ShadowLog.getLogsForTag("TrendVpn.Util").stream().filter(l -> l.msg.startsWith("DNS in Link Properties")).count();
    }

    @Test
    public void networkChangeWithOtherDnsRestartsTheRunningVpnAndTheSameDnsDoesNot() throws Exception {
        Enrolled.enroll(true);
        usePolicy();
        setDns("192.0.2.53");
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        app.sendBroadcast(new Intent("com.pelsavio.trendvpn.ACTION_START_BY_ALWAYS_ON").setPackage(app.getPackageName()));
        assertTrue("the tunnel is asked for", waitFor(this::tunnelStarted));
        // the tunnel is up (the engine binds its callback service)
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.ON);
        Robolectric.buildService(VpnUrlChecker.class).create().get().onBind(new Intent());
        List<Integer> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getIntExtra("EXTRA_VPN_STATE", -1)); }
        }, new IntentFilter("ACTION_TMVPN_STATE_CHANGE"));

        // Android's broadcast to the receiver the app registers at its start; the check reads the DNS servers 3 s later
        int dnsReads = dnsReads();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> dnsReads() > dnsReads));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no restart while the DNS servers are those the tunnel was built with", states.isEmpty());

        setDns("198.51.100.53");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> states.contains(VpnUtil.VpnState.STARTING.ordinal())));
    }
}
