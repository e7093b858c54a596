package com.pelsavio.dalvavan.server.remote;

import app.evdevan.WtpPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import mdmstub.StandInMdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.manager.CommandManager;
import app.manager.ProfileManager;
import app.zenderen.GlobalState;
import com.tencent.mmkv.MMKV;
import kvstore.StorageConfig;
import com.pelsavio.simplekv.StorageType;

/**
 * Check-in, the command poll, token renewal and forced unenroll against a stand-in management
 * server on 127.0.0.1, with the MDM URLs set as the profile's mdm payload sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class DalvavanServerTest {
    private Application app;
    private StandInMdmServer mdm;
    private DalvavanServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        DalvavanServer.instance = null;
        ProfileManager.INSTANCE = null;
        CommandManager.INSTANCE = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        mdm = new StandInMdmServer();
        WFConfigStorage.WF_JWT_TOKEN.set("T");
        Bundle config = new Bundle();
        config.putString("CheckInURLnoCert", mdm.url("/checkin?token=T"));
        config.putString("ServerURLnoCert", mdm.url("/server?token=T"));
        config.putString("Topic", "topic");
        server = DalvavanServer.getInstance(app);
        server.setConfiguration(config);
        server.getHandler(); // made here, before the test's own looper idling races the server's threads to it
    }

    @After
    public void tearDown() {
        mdm.close();
        // The preference stand-in outlives the test: leave no token or settings behind.
        WFConfigStorage.WF_JWT_TOKEN.reset();
        com.pelsavio.unified.helpers.PreferenceStore.clearAll();
        WtpPreferences.prefs.clearAll(); // the unenroll turned the web guard off
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(server.getHandler().getLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bundle plist(StandInMdmServer.Request r) throws Exception {
        return BundleSerializer.fromXml(Bundle.class, r.body);
    }

    @Test
    public void checkInAuthenticatesThenUpdatesTokenAndEnrolls() throws Exception {
        new app.dalvavan.DalvavanAppImpl().init();
        assertFalse("licence valid before enrollment", agent.core.AppSettings.sLicenseManager.isValid());
        int[] status = {0};
        server.checkIn((code, body) -> status[0] = code);

        StandInMdmServer.Request auth = mdm.next();
        assertEquals("PUT", auth.method);
        assertTrue(auth.contentType.startsWith("application/x-apple-aspen-mdm-checkin"));
        assertEquals("Authenticate", plist(auth).getString("MessageType"));
        Bundle update = plist(mdm.next());
        assertEquals("TokenUpdate", update.getString("MessageType"));
        assertNotNull(update.getByteArray("Token"));
        waitFor(() -> status[0] == 200);
        assertTrue(server.isEnrolled());
        assertTrue(agent.core.AppSettings.sLicenseManager.isValid());
    }

    @Test
    public void pollRunsTheServersCommandAndReportsTheResult() throws Exception {
        mdm.answer(200, "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>CommandUUID</key><string>c-1</string><key>Command</key><dict>"
                + "<key>RequestType</key><string>SecurityInfo</string></dict></dict></plist>");

        server.pollAsync();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Idle", plist(mdm.next()).getString("Status"));
        StandInMdmServer.Request reply = null;
        for (int i = 0; i < 800 && (reply = mdm.requests.poll()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(server.getHandler().getLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no reply to the command", reply);
        Bundle answer = plist(reply);
        assertEquals("Acknowledged", answer.getString("Status"));
        assertEquals("c-1", answer.getString("CommandUUID"));
        assertNotNull(answer.getBundle("SecurityInfo"));
    }

    @Test
    public void status453RenewsTheTokenAndRetriesOnce() throws Exception {
        mdm.answer(453, "", Map.of("wf-renew-token", "T2"));

        server.reply("Idle", null, null);

        assertTrue(mdm.next().uri.endsWith("token=T"));
        StandInMdmServer.Request retry = mdm.next();
        assertTrue(retry.uri, retry.uri.endsWith("&token=T2"));
        assertEquals("T2", WFConfigStorage.WF_JWT_TOKEN.getString());
    }

    @Test
    public void status401UnenrollsTheDevice() throws Exception {
        server.setEnrollState(true);
        mdm.answer(401, "");

        server.reply("Idle", null, null);

        mdm.next();
        assertEquals("CheckOut", plist(mdm.next()).getString("MessageType"));
        waitFor(() -> server.getConfiguration().isEmpty());
        assertFalse(server.isEnrolled());
    }
    @Test
    public void licenseMergeMovesTheDeviceToTheNewServer() throws Exception {
        try (StandInMdmServer next = new StandInMdmServer()) {
            String profile = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                    + "<key>PayloadIdentifier</key><string>p.merged</string><key>PayloadContent</key><array><dict>"
                    + "<key>PayloadType</key><string>com.apple.mdm</string>"
                    + "<key>CheckInURLnoCert</key><string>" + next.url("/checkin?token=T9") + "</string>"
                    + "<key>ServerURLnoCert</key><string>" + next.url("/server?token=T9") + "</string>"
                    + "</dict></array></dict></plist>";
            String payload = android.util.Base64.encodeToString(profile.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            server.setEnrollState(true);
            mdm.answer(200, "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                    + "<key>CommandUUID</key><string>c-2</string><key>Command</key><dict>"
                    + "<key>RequestType</key><string>LicenseMerge</string>"
                    + "<key>Payload</key><data>" + payload + "</data></dict></dict></plist>");

            server.pollAsync();
            shadowOf(Looper.getMainLooper()).idle();

            StandInMdmServer.Request first = null;
            for (int i = 0; i < 400 && (first = next.requests.poll()) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(server.getHandler().getLooper()).idle();
                Thread.sleep(25);
            }
            assertNotNull("no check-in at the new server", first);
            assertEquals("Authenticate", plist(first).getString("MessageType"));
            assertTrue(first.uri, first.uri.endsWith("token=T9"));
            assertEquals("TokenUpdate", plist(next.next()).getString("MessageType"));
            waitFor(() -> server.isEnrolled());
            assertEquals("T9", WFConfigStorage.WF_JWT_TOKEN.getString());
        }
    }
}
