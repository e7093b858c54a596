package com.pelsavio.entsecurity.common.ui.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.entsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.blockpage.SyncThrottledCache;
import app.risk.BlockInfo;
import entity.HistoryEntry;

/** Blocks recorded as the app records them (the block tracker) show in the Web guard history with their reason. */
@RunWith(RobolectricTestRunner.class)
public class WtpHistoryActivityTest {

    private static View row(RecyclerView list, String url) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (url.contentEquals(((TextView) item.findViewById(R.id.tv_url)).getText())) {
                return item;
            }
        }
        throw new AssertionError("no row " + url);
    }

    /** Rows of this test's blocks (the store is process-wide, other tests' blocks may be there). */
    private static int recorded(WtpHistoryActivity history) {
        int n = 0;
        if (history.getItems() != null) {
            for (HistoryEntry e : history.getItems()) {
                if (e.getUrl().equals("rated.example") || e.getUrl().equals("listed.example")) n++;
            }
        }
        return n;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsRatedAndListedBlocks() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BlockInfo rated = new BlockInfo();
        rated.blockedType = 0;
        rated.category = 0x4F;
        rated.score = 20;
        rated.risk = 2;
        SyncThrottledCache.saveEntry(app, "rated.example", "com.android.chrome", rated);
        BlockInfo listed = new BlockInfo();
        listed.blockedType = 2;
        SyncThrottledCache.saveEntry(app, "listed.example", "com.android.chrome", listed);

        WtpHistoryActivity history = Robolectric.buildActivity(WtpHistoryActivity.class).setup().get();
        for (int i = 0; i < 100 && recorded(history) < 2; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, recorded(history));

        View ratedRow = row(history.recyclerView, "rated.example");
        assertEquals(app.getString(R.string.risk_type_name_2), text(ratedRow, R.id.tv_level));
        View listedRow = row(history.recyclerView, "listed.example");
        assertEquals(app.getString(R.string.on_black_list), text(listedRow, R.id.tv_level));
        assertEquals(app.getString(R.string.on_black_list), text(listedRow, R.id.tv_category));
        assertTrue(text(ratedRow, R.id.tv_category).length() > 0);
    }
}
