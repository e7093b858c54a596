package com.pelsavio.entsecurity.common.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.support.LogHistoryActivity;
import com.pelsavio.entsecurity.common.ui.AboutActivity;
import com.pelsavio.entsecurity.common.vpn.VpnAppsActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ui.ApprovedAppsActivity;
import com.pelsavio.entsecurity.saas.ui.PolicyActivity;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.about.AppInfo;
import app.token.ProtectionState;

/** The Settings tab of an enrolled device, opened the way the app's notifications open it, and what its rows do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private MainActivity main;
    private final SaaSConst.ZTSA_MODE savedMode = SaaSConst.savedMode;
    private final SaaSConst.ZTSA_MODE storedMode = ZtsaPreferences.getZtsaMode();
    private final int logLevel = Log.getMinLevel();

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        Enrolled.enroll(true);
    }

    @After
    public void tearDown() {
        AppInfo.debugMode = false;
        SaaSConst.savedMode = savedMode;
        ZtsaPreferences.setZtsaMode(storedMode);
        Log.setMinLevel(logLevel);
        Enrolled.unenroll();
    }

    /** MainActivity on the Settings tab; the second section is laid out too (it shows in debug mode only). */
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

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_title)).getText().toString().startsWith(title)) {
                return item;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String click(RecyclerView list, String title) {
        row(list, title).findViewById(R.id.ly_body).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Picks an entry of the single-choice dialog the row opened. */
    private static void pick(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rowsOpenTheirScreens() {
        RecyclerView section = settings(R.id.rv_settings_0);
        assertEquals(AboutActivity.class.getName(), click(section, main.getString(R.string.about)));
        assertEquals(LogHistoryActivity.class.getName(), click(section, main.getString(R.string.log_history)));
    }

    @Test
    public void accountRowShowsTheUsersEmailAndIsNotClickable() {
        PreferenceStore.setInputEmail("user@corp.test");
        View account = row(settings(R.id.rv_settings_0), main.getString(R.string.account_only));
        assertEquals("user@corp.test", ((TextView) account.findViewById(R.id.tv_desc)).getText().toString());
        assertFalse(account.findViewById(R.id.ly_body).isEnabled());
    }

    @Test
    public void debugRowsShowOnlyInDebugModeAndOpenTheirScreens() throws Exception {
        assertEquals(View.GONE, settings(R.id.rv_settings_1).getVisibility());

        AppInfo.debugMode = true;
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"web_guard\":true}"));
        RecyclerView section = settings(R.id.rv_settings_1);
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals(VpnAppsActivity.class.getName(), click(section, main.getString(R.string.vpn_affected_apps)));
        assertEquals(ApprovedAppsActivity.class.getName(), click(section, main.getString(R.string.approved_apps)));

        row(section, main.getString(R.string.policy)).findViewById(R.id.ly_body).performClick();
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The policy screen lists the applied policy.
        PolicyActivity screen = Robolectric.buildActivity(PolicyActivity.class, policy).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = screen.findViewById(R.id.recyclerview);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals("web_guard", ((TextView) rows.getChildAt(0).findViewById(R.id.base_tv_11)).getText().toString());
        assertEquals("true", ((TextView) rows.getChildAt(0).findViewById(R.id.base_tv_12)).getText().toString());
    }

    @Test
    public void logLevelPickedInItsDialogBecomesTheLoggersMinimum() {
        AppInfo.debugMode = true;
        assertNull(click(settings(R.id.rv_settings_1), "Log Level"));
        pick(3); // Warn
        assertEquals(3, Log.getMinLevel());
    }

    @Test
    public void ztsaModePickStoresTheModeAndRestartsTheMainScreen() throws InterruptedException {
        AppInfo.debugMode = true;
        ZtsaPreferences.setZtsaMode(SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Enabled);
        RecyclerView section = settings(R.id.rv_settings_1);
        String row = main.getString(R.string.ztsa_mode);

        // Picking the mode already in force only closes the dialog.
        assertNull(click(section, row));
        pick(SaaSConst.ZTSA_MODE.Enabled.ordinal());
        assertFalse(main.isFinishing());

        ZtsaPreferences.setSwgToken("swg-token");
        Thread.sleep(300); // the row takes one tap each 250 ms
        assertNull(click(section, row));
        pick(SaaSConst.ZTSA_MODE.Disabled.ordinal());
        assertEquals(SaaSConst.ZTSA_MODE.Disabled, ZtsaPreferences.getZtsaMode());
        assertFalse(SaaSConst.isZtsaMode());
        assertNull(ZtsaPreferences.getSwgToken());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
