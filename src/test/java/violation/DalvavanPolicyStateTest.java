package violation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.manager.ProfileManager;
import app.settings2.DeviceAdminComponents;
import app.zenderen.GlobalState;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import kvstore.StorageConfig;
import com.pelsavio.simplekv.StorageType;
import protection.ProtectionModules;

/**
 * What the DALVAVAN policy screen and the violation check read, after a profile is installed
 * through ProfileManager.installProfile as a login does: the policy's "allow config" flags lock
 * the rows, and real-time scan turned off by the policy is violation 3.
 */
@RunWith(RobolectricTestRunner.class)
public class DalvavanPolicyStateTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        StorageConfig.INSTANCE.init(app, StorageType.MMKV);
        DalvavanServer.instance = null;
        ProfileManager.INSTANCE = null;
        PreferenceStore.clearAll();
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
        ProtectionModules.settings.setRealtimeScanEnabled(true); // kept in the scan's own settings
    }

    private void installPolicy(String settings) throws Throwable {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>PayloadIdentifier</key><string>p.agent</string><key>PayloadContent</key><array>"
                + "<dict><key>PayloadType</key><string>com.trend.policy.android</string>" + settings
                + "</dict></array></dict></plist>";
        ProfileManager.getInstance(app).installProfile(BundleSerializer.fromXml(android.os.Bundle.class, plist));
    }

    @Test
    public void policyAllowingSettingsLeavesRowsOpenAndIsHealthy() throws Throwable {
        installPolicy("<key>Allow_Config_Settings</key><true/><key>Allow_Config_MDM_Settings</key><true/>");
        assertFalse(DeviceAdminComponents.isPolicyLocked());
        assertFalse(DeviceAdminComponents.isMalwareLocked());
        DeviceAdminComponents.setPasswordSetting(false);
        assertEquals(Collections.singleton(6), ViolationStatus.getViolations(app));
    }

    @Test
    public void policyDenyingSettingsLocksRowsAndRealTimeScanOffIsAViolation() throws Throwable {
        installPolicy("<key>Allow_Config_Settings</key><false/><key>Allow_Config_MDM_Settings</key><false/>"
                + "<key>Enable_Realtime_Scan</key><false/>");
        assertTrue(DeviceAdminComponents.isPolicyLocked());
        assertTrue(DeviceAdminComponents.isMalwareLocked());
        DeviceAdminComponents.setPasswordSetting(false);
        assertEquals(Collections.singleton(3), ViolationStatus.getViolations(app));
    }
}
