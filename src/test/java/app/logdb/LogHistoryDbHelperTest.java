package app.logdb;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** logCollector.db: upload tokens, newest first, kept across a schema migration. */
@RunWith(RobolectricTestRunner.class)
public class LogHistoryDbHelperTest {

    @Test
    public void tokensListNewestFirstAndSurviveMigration() {
        LogHistoryStore.instance = null;
        LogHistoryStore store = LogHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        store.insertLog("old", 1000L);
        store.insertLog("new", 2000L);

        SQLiteDatabase db = store.helper.getWritableDatabase();
        ((LogHistoryDbHelper) store.helper).onUpgrade(db, 1, 2);

        try (Cursor c = store.queryLogs()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("new", c.getString(c.getColumnIndex("Token")));
            c.moveToNext();
            assertEquals("old", c.getString(c.getColumnIndex("Token")));
        }
    }
}
