package com.pelsavio.entsecurity.common.ui.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.pelsavio.tmmssuite.scan.internal.ScanSettings;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import agent.core.AgentInitializer;
import agent.core.AppSettings;
import app.about.AppInfo;
import app.zenderen.GlobalState;
import model.MessageListener;
import model.PolicyConfig;
import model.StatusProvider;

/** The scan settings screen stores the protection level and the scheduled update interval where the scanner reads them. */
@RunWith(RobolectricTestRunner.class)
public class ScanSettingActivityTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalState.setContext(context);
        AppInfo.appContext = context;
        MMKV.initialize(context);
        // the agent as the app installs it at start, not licensed yet (so the screen does not start
        // watching storage, which needs a storage volume Robolectric lacks)
        PolicyConfig policy = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true : null);
        StatusProvider licence = (StatusProvider) Proxy.newProxyInstance(StatusProvider.class.getClassLoader(),
                new Class<?>[]{StatusProvider.class}, (p, m, a) -> false);
        MessageListener noPush = (MessageListener) Proxy.newProxyInstance(MessageListener.class.getClassLoader(),
                new Class<?>[]{MessageListener.class}, (p, m, a) -> null);
        AgentInitializer.Installer.install(scanconfig.EngineConfig::new, policy, licence, noPush, null);
    }

    @After
    public void tearDown() {
        // The app's own policy and licence again (as XdrApp installs them) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void protectionLevelAndUpdateIntervalPickedOnTheScreenAreStored() {
        ScanSettings.INSTANCE.setProtectionLevel(ProtectionLevel.MEDIUM);
        ScanSettings.INSTANCE.setAutoUpdate(true);
        ScanSettingActivity screen = Robolectric.buildActivity(ScanSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        pick(screen, screen.protectionLevelRow, 2); // high, medium, low
        assertEquals(ProtectionLevel.LOW, ScanSettings.INSTANCE.getProtectionLevel());

        pick(screen, screen.scheduledUpdateRow, 0); // 1, 7, 14, 30 days
        assertEquals(24 * 3600 * 1000L, ScanSettings.INSTANCE.getAutoUpdateInterval());
    }

    private static void pick(ScanSettingActivity screen, int row, int choice) {
        screen.onItemClicked(null, screen.getItems().get(row), row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
