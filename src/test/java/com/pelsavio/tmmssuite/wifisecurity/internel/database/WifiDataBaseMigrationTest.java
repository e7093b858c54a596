package com.pelsavio.tmmssuite.wifisecurity.internel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The trusted Wi-Fi networks of the old wtp.db move into wifi.db when wifi.db is upgraded from
 * version 1. (Nothing in the code reads or writes that list afterwards: WifiDao has no queries.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiDataBaseMigrationTest {

    @Test
    public void trustedNetworksMoveFromTheOldDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wtp.db"), null);
        old.setVersion(14);
        old.execSQL("CREATE TABLE TrustedWifi (_id TEXT PRIMARY KEY, Bssid TEXT, Name TEXT, DateCreated INTEGER)");
        old.execSQL("INSERT INTO TrustedWifi VALUES ('k1', '02:00:00:00:00:01', 'Office', 1700000000000)");
        old.close();
        app.getDatabasePath("wifi.db").getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wifi.db"), null);
        v1.setVersion(1);
        v1.close();

        Field instance = WifiDataBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);   // the test's own wifi.db, not one an earlier test opened
        try (Cursor moved = WifiDataBase.Companion.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT Bssid, Name, DateCreated FROM TrustedWifi WHERE _id = 'k1'")) {
            moved.moveToFirst();
            assertEquals("02:00:00:00:00:01", moved.getString(0));
            assertEquals("Office", moved.getString(1));
            assertEquals(1700000000000L, moved.getLong(2));
        } finally {
            WifiDataBase.Companion.getDatabase(app).close();
            instance.set(null, null);
        }
        SQLiteDatabase after = SQLiteDatabase.openDatabase(app.getDatabasePath("wtp.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor left = after.rawQuery("SELECT name FROM sqlite_master WHERE name = 'TrustedWifi'", null)) {
            assertFalse(left.moveToFirst());
        }
        after.close();
    }
}
