package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.simplekv.StorageType;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.dalvavan.DalvavanAppImpl;
import app.manager.CommandManager;
import app.manager.ProfileManager;
import app.zenderen.GlobalState;
import kvstore.StorageConfig;
import mdmstub.StandInMdmServer;

/**
 * The log-settings report (the log-upload alarm's receiver) and the app inventory, uploaded to
 * the server URL of the installed profile while the device is enrolled.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private Application app;
    private StandInMdmServer mdm;

    @Before
    public void setUp() throws Throwable {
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
        String profile = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PayloadIdentifier</key><string>p.mdm</string><key>PayloadContent</key><array>"
                + "<dict><key>PayloadType</key><string>com.apple.mdm</string>"
                + "<key>CheckInURLnoCert</key><string>" + mdm.url("/checkin?token=T") + "</string>"
                + "<key>ServerURLnoCert</key><string>" + mdm.url("/server?token=T") + "</string></dict>"
                + "<dict><key>PayloadType</key><string>com.trend.policy.android</string>"
                + "<key>Command_Polling_Interval</key><integer>600000</integer></dict>"
                + "</array></dict></plist>";
        ProfileManager.getInstance(app).installProfile(BundleSerializer.fromXml(Bundle.class, profile));
        DalvavanServer.getInstance(app).setEnrollState(true); // as the check-in after a login does
        new DalvavanAppImpl().init();
    }

    @After
    public void tearDown() {
        mdm.close();
        WFConfigStorage.WF_JWT_TOKEN.reset();
        PreferenceStore.clearAll();
        agent.core.AppSettings.sUnifiedAgent.init();
    }

    private Bundle upload() throws Exception {
        StandInMdmServer.Request r = null;
        for (int i = 0; i < 400 && (r = mdm.requests.poll()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("nothing uploaded", r);
        assertTrue(r.uri, r.uri.startsWith("/server?token=T"));
        Bundle body = BundleSerializer.fromXml(Bundle.class, r.body);
        assertEquals("LogUpload", body.getString("Status"));
        return body;
    }

    @Test
    public void logUploadAlarmReportsTheLogSettings() throws Exception {
        new DeviceSettings.LogUploadReceiver().onReceive(app, new Intent());
        assertEquals(600000, upload().getBundle("Settings").getInt("Command_Polling_Interval"));
    }

    @Test
    public void appInventoryListsTheInstalledPackages() throws Exception {
        DeviceSettings.uploadAppInventory(app);
        assertTrue(upload().getBundle("AppInventory").containsKey(app.getPackageName()));
    }
}
