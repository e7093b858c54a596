package com.pelsavio.entsecurity.common.ui.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.dalvavan.ui.PolicyActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import agent.core.AppSettings;
import app.dalvavan.DalvavanAppImpl;
import app.evdevan.WtpPreferences;
import app.urlfilter.UrlMatcher;

/**
 * The Web guard settings as an enrolled (licensed) DALVAVAN device opens them from its policy
 * screen: the protection level, the lists they lead to, and the user's own block list.
 */
@RunWith(RobolectricTestRunner.class)
public class WtpSettingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DalvavanServer.getInstance(app).setEnrollState(true);
        new DalvavanAppImpl().init();
        WtpPreferences.setWrsLevel(1);
    }

    @After
    public void tearDown() {
        DalvavanServer.getInstance(app).setEnrollState(false);
        // The app's own agent again (as XdrApp installs it) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    private static void clickRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void policyRowOpensTheSettingsWhichSetTheLevelAndOpenTheLists() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        clickRow(policy.recyclerView, PolicyActivity.webGuardPosition);
        Intent opened = shadowOf(policy).getNextStartedActivity();
        assertEquals(WtpSettingActivity.class.getName(), opened.getComponent().getClassName());

        WtpSettingActivity settings = Robolectric.buildActivity(WtpSettingActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, settings.getItems().size());   // licensed: the local lists too
        assertEquals(app.getString(R.string.medium), settings.getItems().get(1).summary);

        clickRow(settings.recyclerView, 1);
        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        levels.getListView().performItemClick(null, 2, 2);
        assertEquals(2, WtpPreferences.getWrsLevel());
        assertEquals(app.getString(R.string.high), settings.getItems().get(1).summary);

        int[][] rowToList = {{2, 10}, {3, 12}, {4, 0}, {5, 2}};
        for (int[] rowList : rowToList) {
            clickRow(settings.recyclerView, rowList[0]);
            Intent list = shadowOf(settings).getNextStartedActivity();
            assertEquals(WtpBWListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(rowList[1], list.getIntExtra("wtp_list_type", -1));
        }
    }

    @Test
    public void localBlockListAddsAndDeletesAnEntryAndServerListIsReadOnly() throws InterruptedException {
        WtpBWListActivity server = Robolectric.buildActivity(WtpBWListActivity.class,
                new Intent().putExtra("wtp_list_type", 12)).setup().get();
        assertNull(shadowOf(server).getOptionsMenu().findItem(R.id.menu_add));

        WtpBWListActivity list = Robolectric.buildActivity(WtpBWListActivity.class,
                new Intent().putExtra("wtp_list_type", 2)).setup().get();
        waitFor(() -> list.getItems() != null);
        final int before = list.getAdapter().getItemCount();   // the store is process-wide
        shadowOf(list).clickMenuItem(R.id.menu_add);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_name)).setText("Bad");
        ((EditText) add.findViewById(R.id.edit_url)).setText("http://listed.example/path");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The URL and its site root are listed, and the block-list patterns take them at once.
        waitFor(() -> list.getAdapter().getItemCount() == before + 2);
        assertTrue(UrlMatcher.getInstance().matches2(2, "listed.example/path"));
        assertTrue(UrlMatcher.getInstance().matches2(2, "listed.example"));

        // Tapping an entry offers Edit and Delete; Delete takes it off the list and the patterns.
        for (int left = 1; left >= 0; left--) {
            int position = 0;
            while (!list.getItems().get(position).getUrl().contains("listed.example")) position++;
            clickRow(list.recyclerView, position);
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            options.getListView().performItemClick(null, 1, 1);
            final int expected = before + left;
            waitFor(() -> list.getAdapter().getItemCount() == expected);
        }
        assertFalse(UrlMatcher.getInstance().matches2(2, "listed.example/path"));
        assertFalse(UrlMatcher.getInstance().matches2(2, "listed.example"));
    }
}
