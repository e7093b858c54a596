package com.pelsavio.entsecurity.common.vpn;

import static com.pelsavio.entsecurity.Services.await;
import static org.junit.Assert.assertEquals;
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

import com.pelsavio.entsecurity.Services;
import com.pelsavio.pacproxy.TrendProxyManagerImpl;
import com.pelsavio.pacproxy.services.TrendProxyService;
import com.pelsavio.pacproxy.services.UrlCheckService;
import com.pelsavio.trendvpn.core.ContentShieldService;
import com.pelsavio.trendvpn.core.VpnUrlChecker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.evdevan.WtpPreferences;
import net.obtedex.VpnProxyManager;

/** Turning the VPN on from VpnAgentActivity asks for consent: a refusal goes back to OFF, a consent goes on to ON, each step broadcast. */
@RunWith(RobolectricTestRunner.class)
public class VpnConsentTest {
    private Application app;
    private org.robolectric.android.controller.ServiceController<VpnUrlChecker> checker;
    private final List<VpnUtil.VpnState> states = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VpnUtil.VpnState state = VpnUtil.VpnState.values()[intent.getIntExtra("EXTRA_VPN_STATE", 0)];
            // each MainService start adds a status observer, so a state may be broadcast more than once
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        }
    };
    private final Intent consent = new Intent("android.net.vpn.CONSENT");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        agent.core.AppSettings.sUnifiedAgent.init(); // the app's own policy, whatever an earlier test installed
        // no tunnel from an earlier test in this JVM: its checker is gone and the VPN is off
        Robolectric.buildService(VpnUrlChecker.class).create().destroy();
        Services.dropProxyBinding(app); // nor a proxy binding left by one
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        WtpPreferences.setVpnStatus(true);
        installBrowser("com.example.browser", 10101);
        ShadowVpnService.setPrepareResult(consent);
        serve(new Intent(app, UrlCheckService.class), UrlCheckService.class);
        serve(new Intent(app, TrendProxyService.class), TrendProxyService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ACTION_TMVPN_STATE_CHANGE"));
        VpnUtil.observeVpnStatus(app); // as MainService's AppInitializer does
        shadowOf(Looper.getMainLooper()).idle();
        states.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // later tests in this JVM find the VPN and its proxy off and unbound
        if (checker != null) {
            checker.destroy(); // the tunnel's checker goes with the tunnel: its status is STOP again
        }
        VpnProxyManager.INSTANCE.stopProxy();
        TrendProxyManagerImpl.INSTANCE.onServiceDisconnected(new ComponentName(app, TrendProxyService.class));
        VpnUtil.stateLiveData.setValue(VpnUtil.VpnState.OFF);
        WtpPreferences.setVpnStatus(false);
        ShadowVpnService.setPrepareResult(null);
    }

    private void serve(Intent intent, Class<? extends android.app.Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.buildService(service).create().get().onBind(new Intent()));
    }

    private void installBrowser(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("http://www.vendor.example")), ri);
    }

    /** VpnAgentActivity asked to start the VPN; returns it once the system's consent screen is asked for. */
    private Activity askConsent() throws InterruptedException {
        Activity agent = Robolectric.buildActivity(VpnAgentActivity.class,
                new Intent(app, VpnAgentActivity.class).putExtra("EXTRA_START_VPN", true)).setup().get();
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        await("consent request", () -> (asked[0] = shadowOf(agent).peekNextStartedActivityForResult()) != null);
        assertEquals(consent.getAction(), asked[0].intent.getAction());
        assertEquals(3102, asked[0].requestCode);
        assertEquals(VpnUtil.VpnState.STARTING, VpnUtil.getState());
        return agent;
    }

    @Test
    public void refusedConsentReturnsToOff() throws InterruptedException {
        Activity agent = askConsent();
        shadowOf(agent).receiveResult(consent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnUtil.VpnState.OFF, VpnUtil.getState());
        assertEquals(List.of(VpnUtil.VpnState.STARTING, VpnUtil.VpnState.OFF), states);
        assertTrue(agent.isFinishing());
    }

    @Test
    public void givenConsentStartsTheTunnelAndReachesOn() throws InterruptedException {
        Activity agent = askConsent();
        ShadowVpnService.setPrepareResult(null); // the system now holds the consent
        shadowOf(agent).receiveResult(consent, Activity.RESULT_OK, null);
        Intent[] tunnel = new Intent[1];
        await("tunnel start", () -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && ContentShieldService.class.getName().equals(next.getComponent().getClassName())) {
                tunnel[0] = next;
            }
            return tunnel[0] != null;
        });
        // the tunnel service binds its checker by action and package
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.pelsavio.trendvpn.server").setPackage(app.getPackageName()),
                new ComponentName(app, VpnUrlChecker.class), (checker = Robolectric.buildService(VpnUrlChecker.class).create()).get().onBind(new Intent()));
        Robolectric.buildService(ContentShieldService.class, tunnel[0]).create().startCommand(0, 1);
        await("VPN on", () -> VpnUtil.isTmVpnRunning() && states.contains(VpnUtil.VpnState.ON));
        assertEquals(List.of(VpnUtil.VpnState.STARTING, VpnUtil.VpnState.PERMITTED, VpnUtil.VpnState.STARTING, VpnUtil.VpnState.ON), states);
        assertTrue(agent.isFinishing());
    }
}
