package com.pelsavio.entsecurity.common.support;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;

import app.logdb.LogHistoryStore;

/** Log history lists the past uploads from logCollector.db, newest first, with their token and time. */
@RunWith(RobolectricTestRunner.class)
public class LogHistoryActivityTest {

    @Test
    public void showsEachUploadWithTokenAndTime() {
        Application app = RuntimeEnvironment.getApplication();
        LogHistoryStore.instance = null; // the store of this test's own app sandbox
        LogHistoryStore store = LogHistoryStore.getInstance(app);
        store.insertLog("T-OLD", 1_000_000L);
        store.insertLog("T-NEW", 2_000_000L);

        LogHistoryActivity activity = Robolectric.buildActivity(LogHistoryActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.log_token, "T-NEW"),
                ((TextView) row.findViewById(R.id.tv_log_token)).getText().toString());
        assertEquals(DateFormat.getInstance().format(2_000_000L),
                ((TextView) row.findViewById(R.id.tv_log_time)).getText().toString());
    }
}
