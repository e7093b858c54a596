package com.pelsavio.entsecurity.dalvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.dalvavan.receiver.ViolationCheckReceiver;
import com.pelsavio.simplekv.StorageType;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dalvavan.DalvavanAppImpl;
import app.manager.ProfileManager;
import app.settings2.DeviceAdminComponents;
import app.zenderen.GlobalState;
import kvstore.StorageConfig;
import protection.ProtectionModules;

/**
 * After a DALVAVAN profile turning real-time scan off is installed (ProfileManager.installProfile,
 * as a login does), the policy screen shows that row off and the violation check notifies it.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    private Application app;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        DalvavanServer.instance = null;
        ProfileManager.INSTANCE = null;
        PreferenceStore.clearAll();
        install(app, "<key>Allow_Config_Settings</key><false/><key>Enable_Realtime_Scan</key><false/>");
        DalvavanServer.getInstance(app).setEnrollState(true); // as the check-in after a login does
        new DalvavanAppImpl().init();
    }

    /** Installs a DALVAVAN profile with these policy settings, as a login does. */
    public static void install(Context app, String policy) throws Throwable {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PayloadIdentifier</key><string>p.agent</string><key>PayloadContent</key><array>"
                + "<dict><key>PayloadType</key><string>com.trend.policy.android</string>"
                + policy + "</dict></array></dict></plist>";
        ProfileManager.getInstance(app).installProfile(BundleSerializer.fromXml(Bundle.class, plist));
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
        ProtectionModules.settings.setRealtimeScanEnabled(true); // kept in the scan's own settings
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void policyScreenShowsRealTimeScanOff() {
        PolicyActivity screen = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        PolicyActivity.PolicyItem row = screen.items.get(PolicyActivity.antimalwarePosition);
        assertEquals(app.getString(R.string.antimalware_policy), row.title);
        assertFalse(row.isChecked());
    }

    /** A policy letting the user change settings but not the MDM ones: the anti-malware switch turns real-time scan off; password and anti-theft are locked. */
    @Test
    public void onlyTheRowsThePolicyAllowsCanBeSwitched() throws Throwable {
        install(app, "<key>Allow_Config_Settings</key><true/><key>Allow_Config_MDM_Settings</key><false/>");
        ProtectionModules.settings.setRealtimeScanEnabled(true); // the setUp's policy turned it off
        PolicyActivity screen = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        SwitchCompat antimalware = switchAt(screen, PolicyActivity.antimalwarePosition);
        assertTrue(antimalware.isChecked());
        assertTrue(antimalware.isEnabled());
        antimalware.performClick();
        assertFalse(ProtectionModules.ScanEngine2.isRealTimeScanEnabled());
        assertFalse(switchAt(screen, PolicyActivity.passwordPosition).isEnabled());
        assertFalse(switchAt(screen, PolicyActivity.antitheftPosition).isEnabled());
    }

    public static SwitchCompat switchAt(PolicyActivity screen, int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_check);
    }

    @Test
    public void violationCheckNotifiesRealTimeScanOff() {
        ViolationCheckReceiver.notifyViolations(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(40040);
        assertNotNull(n);
        assertEquals(app.getString(R.string.rts_off), shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void deviceAdminCheckAsksForAdminWhileAntiTheftNeedsIt() {
        DeviceAdminComponents.setAntiTheftEnabled(true);
        new ViolationCheckReceiver().onReceive(app, new android.content.Intent("com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK"));
        android.content.Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(308, asked.getIntExtra("ACTION_TYPE", 0));
    }

    @Test
    public void losingTheAdminStartsTheCheckWhichStopsOnceTheAdminIsActive() {
        android.content.Intent check = new android.content.Intent("com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK").setPackage(app.getPackageName());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        java.util.function.Supplier<Long> checks = () -> shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && check.getAction().equals(shadowOf(a.operation).getSavedIntent().getAction())).count();
        new com.pelsavio.unified.receivers.XdrDeviceAdminReceiver().onDisabled(app, new android.content.Intent());
        assertEquals(1L, (long) checks.get());

        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new android.content.ComponentName(app, com.pelsavio.unified.receivers.XdrDeviceAdminReceiver.class));
        DeviceAdminComponents.setAntiTheftEnabled(true);

        new ViolationCheckReceiver().onReceive(app, check);

        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(0L, (long) checks.get());
    }
}
