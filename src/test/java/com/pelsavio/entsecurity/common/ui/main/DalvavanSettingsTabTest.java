package com.pelsavio.entsecurity.common.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.XdrApp;
import com.pelsavio.entsecurity.common.ui.security.ScanSettingActivity;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.about.AppInfo;
import app.manager.ProfileManager;
import app.upload.DeviceSettings;
import mdmstub.StandInMdmServer;

/** The Settings tab of a device enrolled with the management server (DALVAVAN): its own rows. */
@RunWith(RobolectricTestRunner.class)
public class DalvavanSettingsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        Enrolled.enroll(true);
        PreferenceStore.setProductCode("DALVAVAN");
        DalvavanServer.getInstance(app).setEnrollState(true); // as the check-in after a login does
        XdrApp.setUnifiedAgent(); // as the app switches product once the referrer names it
        ProfileManager.INSTANCE = null; // the device admin manager of this test's app
    }

    @After
    public void tearDown() {
        AppInfo.debugMode = false;
        DalvavanServer.getInstance(app).setEnrollState(false);
        PreferenceStore.setProductCode("");
        XdrApp.setUnifiedAgent();
        Enrolled.unenroll();
    }

    private RecyclerView settings(int section) {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("EXTRA_NAV_ID", R.id.navigation_settings)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(section);
        assertNotNull(list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private Intent click(RecyclerView list, int title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (main.getString(title).contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.findViewById(R.id.ly_body).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + main.getString(title));
    }

    @Test
    public void rowsOpenTheScanSettingsAndTheManagementPolicy() {
        RecyclerView section = settings(R.id.rv_settings_0);
        assertEquals(ScanSettingActivity.class.getName(), click(section, R.string.security_settings).getComponent().getClassName());
        assertEquals(com.pelsavio.entsecurity.dalvavan.ui.PolicyActivity.class.getName(),
                click(section, R.string.policy).getComponent().getClassName());
    }

    @Test
    public void uninstallGivesUpTheDeviceAdminThenAsksToRemoveTheApp() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceSettings.getReceiverClassName());
        shadowOf(dpm).setActiveAdmin(admin);

        Intent uninstall = click(settings(R.id.rv_settings_0), R.string.uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void helpOpensTheManagementServersHelpPage() throws Exception {
        AppInfo.debugMode = true;
        try (StandInMdmServer mdm = new StandInMdmServer()) {
            Bundle config = new Bundle(); // the server URL as the profile's mdm payload sets it
            config.putString("ServerURLnoCert", mdm.url("/server?token=T"));
            DalvavanServer.getInstance(app).setConfiguration(config);
            Intent help = click(settings(R.id.rv_settings_1), R.string.help);
            assertEquals(CommonWebview.class.getName(), help.getComponent().getClassName());
            assertEquals(R.string.help, help.getIntExtra("EXTRA_TITLE_RES_ID", 0));
            CommonWebview page = Robolectric.buildActivity(CommonWebview.class, help).setup().get();
            String url = shadowOf(page.webView).getLastLoadedUrl();
            assertEquals(mdm.url("/help"), url);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, c.getResponseCode());
            assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Help</title>"));
        } finally {
            DalvavanServer.getInstance(app).removeConfiguration();
        }
    }
}
