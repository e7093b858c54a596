package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.receivers.XdrDeviceAdminReceiver;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import app.evdevan.WtpPreferences;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings2.DeviceAdminComponents;
import app.upload.DeviceSettings;
import app.zenderen.GlobalState;
import com.tencent.mmkv.MMKV;
import kvstore.StorageConfig;
import com.pelsavio.simplekv.StorageType;
import profile.ProfileParser;

/**
 * Commands as the server sends them (RequestType + parameters) through CommandManager, and the
 * policy payloads of an installed profile through ProfileManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private Application app;

    static String profile(String id, String payloads) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PayloadIdentifier</key><string>" + id + "</string>"
                + "<key>PayloadContent</key><array>" + payloads + "</array></dict></plist>";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        DalvavanServer.instance = null;
        ProfileManager.INSTANCE = null;
        CommandManager.INSTANCE = null;
        ProfileParser.get(app).clear();
    }

    @org.junit.After
    public void tearDown() {
        // The preference stand-in outlives the test: leave no settings behind.
        PreferenceStore.clearAll();
    }

    private void grantAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, XdrDeviceAdminReceiver.class));
    }

    @Test
    public void deviceLockLocksOnlyWhenProtectionIsOn() throws Error {
        CommandManager commands = CommandManager.getInstance(app);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            commands.dispatch("DeviceLock", "u1", new Bundle());
            fail("locked without admin and terms of use");
        } catch (Error e) {
            assertEquals(POSIXError.EACCES, e);
        }
        assertFalse(keyguard.isDeviceLocked());

        grantAdmin();
        PreferenceStore.setEulaAccepted(true);
        commands.dispatch("DeviceLock", "u2", new Bundle());
        assertTrue(keyguard.isDeviceLocked());
    }

    @Test
    public void installProfileAppliesPasscodeAndReportsUnknownPayloads() throws Error {
        String payloads = "<dict><key>PayloadType</key><string>com.apple.mobiledevice.passwordpolicy</string>"
                + "<key>forcePIN</key><true/><key>complexity</key><integer>2</integer>"
                + "<key>minLength</key><integer>6</integer></dict>"
                + "<dict><key>PayloadType</key><string>com.example.unknown</string></dict>";
        Bundle params = new Bundle();
        params.putByteArray("Payload", profile("p.passcode", payloads).getBytes(StandardCharsets.UTF_8));

        Bundle errors = CommandManager.getInstance(app).dispatch("InstallProfile", "u3", params);

        assertEquals(DeviceAdminHelper.PasswordComplexity.MEDIUM, DeviceAdminComponents.getPasswordComplexity());
        assertEquals(1, errors.size());
        assertTrue(ProfileManager.getInstance(app).isInstalled("p.passcode"));
    }

    @Test
    public void installProfileByIdInstallsTheParsedProfile() throws Error {
        String mdm = "<dict><key>PayloadType</key><string>com.apple.mdm</string>"
                + "<key>ServerURLnoCert</key><string>http://127.0.0.1:1/server?token=T</string>"
                + "<key>AccessRights</key><integer>16</integer></dict>";
        ProfileParser parser = ProfileParser.get(app);
        assertTrue(parser.parseProfile(profile("p.mdm", mdm), true));

        ProfileManager.getInstance(app).installProfileById(parser.getProfileId());

        assertEquals(16, DalvavanServer.getInstance(app).getAccessRights());
    }

    @Test
    public void deviceInformationAnswersOnlyWithinAccessRights() throws Error {
        Bundle config = new Bundle();
        config.putInt("AccessRights", 16);
        DalvavanServer.getInstance(app).setConfiguration(config);
        CommandManager commands = CommandManager.getInstance(app);

        Bundle queries = new Bundle();
        queries.putString("0", "Model");
        Bundle params = new Bundle();
        params.putBundle("Queries", queries);
        Bundle answer = commands.dispatch("DeviceInformation", "u4", params).getBundle("QueryResponses");
        assertTrue(answer.containsKey("Model"));

        queries.putString("0", "PhoneNumber"); // needs access right 32
        try {
            commands.dispatch("DeviceInformation", "u5", params);
            fail("answered a query outside the access rights");
        } catch (Error e) {
            assertEquals(POSIXError.EPERM, e);
        }
    }
    @Test
    public void agentPolicyReschedulesPollingAndWtpNeedsAProtectLevel() throws Error {
        String payloads = "<dict><key>PayloadType</key><string>com.trend.policy.android</string>"
                + "<key>Allow_Config_Settings</key><false/><key>Allow_Config_MDM_Settings</key><false/>"
                + "<key>Command_Polling_Interval</key><integer>600000</integer>"
                + "<key>Log_Collect_Interval</key><integer>3600000</integer></dict>"
                + "<dict><key>PayloadType</key><string>com.trend.policy.android.wtp</string>"
                + "<key>WTPServerEnabled</key><true/></dict>";
        DeviceAdminComponents.setAntiTheftEnabled(false);
        ProfileParser parser = ProfileParser.get(app);
        assertTrue(parser.parseProfile(profile("p.agent", payloads), false));

        Bundle errors = ProfileManager.getInstance(app).installProfileById("p.agent");

        assertEquals(600000, DeviceSettings.getCommandPollingInterval());
        assertTrue("MDM settings denied must force anti-theft on", DeviceAdminComponents.isAntiTheftEnabled());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(600000L, shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent()
                        .getClassName().equals(DalvavanServer.PollReceiver.class.getName()))
                .findFirst().get().getIntervalMs());
        assertEquals(1, errors.size()); // the WTP payload without WTPServerProtectLevel
    }

    @Test
    public void wtpPayloadSetsTheWebGuardItRuns() throws Error {
        // the agent payload denies local settings, so the server's WTP settings apply
        String payloads = "<dict><key>PayloadType</key><string>com.trend.policy.android</string>"
                + "<key>Allow_Config_Settings</key><false/></dict>"
                + "<dict><key>PayloadType</key><string>com.trend.policy.android.wtp</string>"
                + "<key>WTPServerEnabled</key><false/><key>WTPServerProtectLevel</key><integer>2</integer>"
                + "<key>WTPServerBlockNonTestedWebsite</key><integer>1</integer></dict>";
        int level = WtpPreferences.getWrsLevel();
        try {
            assertTrue(ProfileParser.get(app).parseProfile(profile("p.wtp", payloads), false));
            assertEquals(0, ProfileManager.getInstance(app).installProfileById("p.wtp").size());
            assertFalse(WtpPreferences.isWrsEnabled());
            assertEquals(2, WtpPreferences.getWrsLevel());
            assertTrue(WtpPreferences.isWrsFilterUntested());
        } finally {
            WtpPreferences.setWrsStatus(true);
            WtpPreferences.setWrsLevel(level);
            WtpPreferences.setWrsFilterUntested(false);
        }
    }

    @Test
    public void compliancePayloadIsKeptAndItsRemovalTurnsStorageEncryptionOff() throws Throwable {
        grantAdmin();
        ComponentName admin = new ComponentName(app, XdrDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setStorageEncryption(admin, true);
        ProfileManager pm = ProfileManager.getInstance(app);
        String payloads = "<dict><key>PayloadType</key><string>com.trend.compliance.managed</string>"
                + "<key>compliance_jb_root</key><true/></dict>";

        Bundle errors = pm.installProfile(com.pelsavio.dalvavan.server.foundation.BundleSerializer.fromXml(
                Bundle.class, profile("p.compliance", payloads)));

        assertTrue(errors.isEmpty());
        assertTrue(((app.policy.CompliancePolicy) pm.findHandler("com.trend.compliance.managed")).jailbroken);
        assertTrue(pm.removeProfile("p.compliance").isEmpty());
        assertFalse(dpm.getStorageEncryption(admin));
    }
}
