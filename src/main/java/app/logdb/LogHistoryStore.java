/*
 * Gives one shared LogHistoryStore built on LogHistoryDbHelper, writing token and timestamp rows
 * to log_history and reading them back newest first. getInstance keeps the context of the first
 * call; contexts passed later are ignored.
 */
package app.logdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogHistoryStore {

    public static LogHistoryStore instance = null;

    public SQLiteOpenHelper helper;

    public LogHistoryStore(Context context) {
        this.helper = new LogHistoryDbHelper(context);
    }

    public static LogHistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new LogHistoryStore(context);
        }

        return instance;
    }

    /**
     * No _id is put, so SQLite assigns a new one; returns the new row id, or -1 when the write
     * fails.
     */
    public synchronized long insertLog(String token, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("Token", token);
        values.put("logTime", timeStamp);

        SQLiteDatabase db = helper.getWritableDatabase();
        return db.replace("log_history", null, values);
    }

    /**
     * Returns an open cursor over all rows ordered by logTime descending; the caller must close
     * it.
     */
    public synchronized Cursor queryLogs() {
        SQLiteDatabase db = this.helper.getReadableDatabase();

        String[] columns = {"_id", "Token", "logTime"};
        return db.query("log_history", columns, null, null, null, null, "logTime desc");
    }
}
