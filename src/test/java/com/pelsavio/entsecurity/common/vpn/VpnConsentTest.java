package com.pelsavio.entsecurity.common.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsavio.pacproxy.services.TrendProxyService;
import com.pelsavio.pacproxy.services.UrlCheckService;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.evdevan.WtpPreferences;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import net.obtedex.VpnProxyManager;

/** Turning the VPN on from the agent screen asks for consent; a refusal brings the state back to OFF (each step broadcast) and closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class VpnConsentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        AppInfo.appContext = app;
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "filterApps": return a[1];
                        case "isAllowMode": return true;
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = info.packageName;
        ri.activityInfo.name = info.packageName + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("http://www.vendor.example")), ri);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UrlCheckService.class),
                Robolectric.buildService(UrlCheckService.class).create().get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrendProxyService.class),
                Robolectric.buildService(TrendProxyService.class).create().get().onBind(new Intent()));
        WtpPreferences.setVpnStatus(true);
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        // no consent yet: preparing the VPN needs the system dialog
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
    }

    @After
    public void tearDown() {
        VpnProxyManager.INSTANCE.stopProxy();
    }

    @Test
    public void refusedConsentEndsOffAndClosesTheScreen() throws InterruptedException {
        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getIntExtra("EXTRA_VPN_STATE", -1)); }
        }, new IntentFilter("ACTION_TMVPN_STATE_CHANGE"));

        Activity screen = Robolectric.buildActivity(VpnAgentActivity.class,
                new Intent(app, VpnAgentActivity.class).putExtra("EXTRA_START_VPN", true)).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult consent = null;
        for (int i = 0; i < 100 && consent == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            consent = shadow.getNextStartedActivityForResult();
        }
        assertNotNull("the consent dialog is asked for", consent);
        assertEquals(VpnUtil.VpnState.STARTING, VpnUtil.getState());

        shadow.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VpnUtil.VpnState.OFF, VpnUtil.getState());
        assertTrue(screen.isFinishing());
        assertEquals(List.of(VpnUtil.VpnState.STARTING.ordinal(), VpnUtil.VpnState.OFF.ordinal()), states);
    }
}
