package com.pelsavio.dalvavan.server;

import app.evdevan.WtpPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.simplekv.StorageType;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.receivers.XdrDeviceAdminReceiver;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.dalvavan.DalvavanAppImpl;
import app.manager.CommandManager;
import app.manager.ProfileManager;
import app.settings2.DeviceAdminComponents;
import app.zenderen.GlobalState;
import kvstore.StorageConfig;
import mdmstub.StandInMdmServer;
import profile.ProfileParser;
import protection.ProtectionModules;

/**
 * The remote commands as the stand-in server sends them in answer to a poll: each runs through
 * CommandHandler -> CommandManager and is answered with its status. The run begins behind the
 * licence: setUp installs the server's profile through ProfileManager.installProfile, as a login does.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
    private Application app;
    private StandInMdmServer mdm;
    private DalvavanServer server;
    private DevicePolicyManager dpm;

    static String profile(String id, String payloads) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PayloadIdentifier</key><string>" + id + "</string>"
                + "<key>PayloadContent</key><array>" + payloads + "</array></dict></plist>";
    }

    static String mdmPayload(StandInMdmServer s, String token) {
        return "<dict><key>PayloadType</key><string>com.apple.mdm</string>"
                + "<key>CheckInURLnoCert</key><string>" + s.url("/checkin?token=" + token) + "</string>"
                + "<key>ServerURLnoCert</key><string>" + s.url("/server?token=" + token) + "</string>"
                + "<key>Topic</key><string>topic</string><key>AccessRights</key><integer>16</integer></dict>";
    }

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        DalvavanServer.instance = null;
        ProfileManager.INSTANCE = null;
        CommandManager.INSTANCE = null;
        ProfileParser.get(app).clear();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

        mdm = new StandInMdmServer();
        WFConfigStorage.WF_JWT_TOKEN.set("T");
        ProfileManager.getInstance(app).installProfile(
                BundleSerializer.fromXml(Bundle.class, profile("p.mdm", mdmPayload(mdm, "T"))));
        server = DalvavanServer.getInstance(app);
        server.setEnrollState(true); // as the check-in after a login does
        new DalvavanAppImpl().init();
        server.getHandler();
    }

    @After
    public void tearDown() {
        mdm.close();
        WFConfigStorage.WF_JWT_TOKEN.reset();
        PreferenceStore.clearAll();
        WtpPreferences.prefs.clearAll(); // the unenroll turned the web guard off
        ProtectionModules.settings.setRealtimeScanEnabled(true); // and real-time scan, kept in the scan's own settings
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    private void protectionOn() {
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, XdrDeviceAdminReceiver.class));
        PreferenceStore.setEulaAccepted(true);
        DeviceAdminComponents.setAntiTheftEnabled(true);
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(server.getHandler().getLooper()).idle();
        Thread.sleep(25);
    }

    private Bundle nextAt(StandInMdmServer s) throws Exception {
        StandInMdmServer.Request r = null;
        for (int i = 0; i < 800 && (r = s.requests.poll()) == null; i++)
            idle();
        assertNotNull("no request at the server", r);
        return BundleSerializer.fromXml(Bundle.class, r.body);
    }

    /** The server answers a poll with the command; returns the device's first request after the poll. */
    private Bundle run(String uuid, String command) throws Exception {
        mdm.answer(200, "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>CommandUUID</key><string>" + uuid + "</string><key>Command</key><dict>"
                + command + "</dict></dict></plist>");
        server.pollAsync();
        assertEquals("Idle", nextAt(mdm).getString("Status"));
        return nextAt(mdm);
    }

    @Test
    public void eraseDeviceIsAcknowledgedThenWipes() throws Exception {
        protectionOn();
        Bundle reply = run("c-erase", "<key>RequestType</key><string>EraseDevice</string>");
        assertEquals("Acknowledged", reply.getString("Status"));
        assertEquals("c-erase", reply.getString("CommandUUID"));
        for (int i = 0; i < 200 && shadowOf(dpm).getWipeCalledTimes() == 0; i++)
            idle();
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes()); // recorded by the shadow, never run
    }

    @Test
    public void securityInfoReportsTheRealTimeScanThePolicySet() throws Throwable {
        ProfileManager.getInstance(app).installProfile(BundleSerializer.fromXml(Bundle.class, profile("p.agent",
                "<dict><key>PayloadType</key><string>com.trend.policy.android</string>"
                        + "<key>Allow_Config_Settings</key><false/><key>Enable_Realtime_Scan</key><false/></dict>")));
        Bundle reply = run("c-sec", "<key>RequestType</key><string>SecurityInfo</string>");
        assertEquals("Acknowledged", reply.getString("Status"));
        assertFalse(reply.getBundle("SecurityInfo").getBoolean("RealTimeScanEnabled", true));
    }

    @Test
    public void locationInfoIsAnsweredLaterThroughTheReplyService() throws Exception {
        protectionOn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mdm.answer(200, "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>CommandUUID</key><string>c-loc</string><key>Command</key><dict>"
                + "<key>RequestType</key><string>LocationInfo</string></dict></dict></plist>");
        server.pollAsync();
        assertEquals("Idle", nextAt(mdm).getString("Status"));
        for (int i = 0; i < 40; i++)
            idle(); // the ordered broadcast finishes: no synchronous reply
        assertTrue("replied before the fix", mdm.requests.isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("ReplyService not started", started);
        Robolectric.buildService(DalvavanServer.ReplyService.class, started).create().startCommand(0, 1);

        Bundle reply = nextAt(mdm);
        assertEquals("Acknowledged", reply.getString("Status"));
        assertEquals("c-loc", reply.getString("CommandUUID"));
        assertEquals(48.2, reply.getBundle("LocationInfo").getDouble("Latitude"), 1e-9);
    }

    @Test
    public void unEnrollChecksOutAndClearsTheEnrollment() throws Exception {
        protectionOn();
        Bundle first = run("c-unenroll", "<key>RequestType</key><string>UnEnroll</string>");
        Bundle second = nextAt(mdm);
        Bundle checkOut = "CheckOut".equals(first.getString("MessageType")) ? first : second;
        Bundle reply = checkOut == first ? second : first;
        assertEquals("CheckOut", checkOut.getString("MessageType"));
        assertEquals("Acknowledged", reply.getString("Status"));
        for (int i = 0; i < 200 && server.isEnrolled(); i++)
            idle();
        assertFalse(server.isEnrolled());
        for (int i = 0; i < 200 && !server.getConfiguration().isEmpty(); i++)
            idle();
        assertTrue(server.getConfiguration().isEmpty());
        assertFalse(dpm.isAdminActive(new ComponentName(app, XdrDeviceAdminReceiver.class)));
    }

    @Test
    public void reEnrollChecksInAtTheServerOfTheNewProfile() throws Exception {
        try (StandInMdmServer next = new StandInMdmServer()) {
            String payload = android.util.Base64.encodeToString(
                    profile("p.mdm", mdmPayload(next, "T7")).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            Bundle reply = run("c-re", "<key>RequestType</key><string>ReEnroll</string>"
                    + "<key>Payload</key><data>" + payload + "</data>");
            assertEquals("Acknowledged", reply.getString("Status"));
            assertEquals("c-re", reply.getString("CommandUUID"));
            assertEquals("Authenticate", nextAt(next).getString("MessageType"));
            assertEquals("TokenUpdate", nextAt(next).getString("MessageType"));
            for (int i = 0; i < 200 && !server.isEnrolled(); i++)
                idle();
            assertTrue(server.isEnrolled());
            assertEquals("T7", WFConfigStorage.WF_JWT_TOKEN.getString());
        }
    }

    @Test
    public void migratedMarksTheLegacyAgentMigrated() throws Exception {
        assertFalse(PreferenceStore.isMigratedLegacy());
        Bundle reply = run("c-mig", "<key>RequestType</key><string>Migrated</string>");
        assertEquals("Acknowledged", reply.getString("Status"));
        assertTrue(PreferenceStore.isMigratedLegacy());
    }

    @Test
    public void installProfileWithAnMdmPayloadMovesTheCommandChannel() throws Exception {
        try (StandInMdmServer next = new StandInMdmServer()) {
            String payload = android.util.Base64.encodeToString(
                    profile("p.mdm", mdmPayload(next, "T")).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            mdm.answer(200, "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                    + "<key>CommandUUID</key><string>c-ip</string><key>Command</key><dict>"
                    + "<key>RequestType</key><string>InstallProfile</string>"
                    + "<key>Payload</key><data>" + payload + "</data></dict></dict></plist>");
            server.pollAsync();
            assertEquals("Idle", nextAt(mdm).getString("Status"));

            Bundle reply = nextAt(next); // the answer already goes to the server the profile names
            assertEquals("Acknowledged", reply.getString("Status"));
            assertEquals("c-ip", reply.getString("CommandUUID"));
            assertTrue(server.getServerUrl().startsWith(next.url("/server")));
        }
    }

    @Test
    public void updateNowStartsAPatternUpdate() throws Exception {
        com.pelsavio.entsecurity.Services.awaitScanStart();
        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        app.scan3.ScanCallback before = com.pelsavio.tmmssuite.scan.internal.Scan.getCallback();
        com.pelsavio.tmmssuite.scan.internal.Scan.setCallback((app.scan3.ScanCallback) java.lang.reflect.Proxy.newProxyInstance(
                app.scan3.ScanCallback.class.getClassLoader(), new Class<?>[]{app.scan3.ScanCallback.class}, (p, m, a) -> {
                    if (m.getName().equals("onUpdatePatternStart")) started.countDown();
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? (Object) 0 : null;
                }));
        try {
            Bundle reply = run("c-upd", "<key>RequestType</key><string>UpdateNow</string>");
            assertEquals("Acknowledged", reply.getString("Status"));
            assertTrue("no pattern update started", started.await(20, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            com.pelsavio.tmmssuite.scan.internal.Scan.setCallback(before);
        }
    }
}
