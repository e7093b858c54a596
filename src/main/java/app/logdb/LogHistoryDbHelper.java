/*
 * Creates and rebuilds the SQLite database "logCollector.db", whose single table log_history holds
 * an integer _id, a Token text and a logTime. onCreate only creates the table. onUpgrade and
 * onDowngrade run the same rebuild inside one transaction: make sure log_history exists, let
 * migrateHistory copy every row into log_history_temp and drop log_history, then recreate
 * log_history, copy all rows back and drop the temp table. If any statement throws, the
 * transaction is never marked successful and endTransaction rolls the whole rebuild back.
 */
package app.logdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.android.base.util.Log;

import zenvoria.TagUtil;

public class LogHistoryDbHelper extends SQLiteOpenHelper {

    public static final String TAG = TagUtil.tagFor(LogHistoryDbHelper.class);

    /**
     * Schema version passed to SQLiteOpenHelper; a device holding another version triggers
     * onUpgrade or onDowngrade on first open.
     */
    private static final int VERSION = 1;

    private static final String LOG_HISTORY_TABLE_NAME = "log_history";
    private static final String LOG_HISTORY_TABLE_TEMP = "log_history_temp";

    public LogHistoryDbHelper(Context context) {
        super(context, "logCollector.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.debug(TAG, "Create database");
        // With a null database nothing is created and no error is raised.
        if (db != null) {
            Log.debug(TAG, "Create database Log history");
            String SQL = "CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )";
            db.execSQL(SQL);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug(TAG, "Upgrade database, oldVer:" + oldVersion + "  newVer:" + newVersion);
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Ensures log_history exists so the query in migrateHistory cannot fail on a database
            // that lacks it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");

            migrateHistory(db);
            // migrateHistory already dropped the table; it is recreated with the current schema and
            // the rows saved in log_history_temp are copied back.
            db.execSQL("DROP TABLE IF EXISTS " + LOG_HISTORY_TABLE_NAME);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
            // SELECT * copies columns by position, which works because both tables are created
            // with the same three columns in the same order.
            db.execSQL("INSERT INTO " + LOG_HISTORY_TABLE_NAME + " SELECT * FROM " + LOG_HISTORY_TABLE_TEMP);
            db.execSQL("DROP TABLE IF EXISTS " + LOG_HISTORY_TABLE_TEMP);
            // Without this call endTransaction rolls back every statement above, leaving the
            // database as it was.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug(TAG, "Downgrade database, oldVer:" + oldVersion + "  newVer:" + newVersion);
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Same rebuild as onUpgrade, also done in one transaction.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");

            migrateHistory(db);
            db.execSQL("DROP TABLE IF EXISTS " + LOG_HISTORY_TABLE_NAME);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
            db.execSQL("INSERT INTO " + LOG_HISTORY_TABLE_NAME + " SELECT * FROM " + LOG_HISTORY_TABLE_TEMP);
            db.execSQL("DROP TABLE IF EXISTS " + LOG_HISTORY_TABLE_TEMP);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs inside the caller's transaction rather than its own, so its inserts and drop commit or
     * roll back together with the rest of the rebuild.
     */
    public final void migrateHistory(SQLiteDatabase db) {
        Log.debug(TAG, "start migrate log history database");
        String SQL = "CREATE TABLE IF NOT EXISTS " + LOG_HISTORY_TABLE_TEMP + "(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )";
        db.execSQL(SQL);
        // Reads every column of every row with no filter or ordering; each row is copied into the
        // temp table with its _id kept, and the row is logged.
        Cursor logHistory = db.query(LOG_HISTORY_TABLE_NAME, null, null, null, null, null, null);
        while (logHistory.moveToNext()) {
            ContentValues logHisValue = new ContentValues();
            logHisValue.put("_id", logHistory.getInt(logHistory.getColumnIndex("_id")));
            logHisValue.put("Token", logHistory.getString(logHistory.getColumnIndex("Token")));
            logHisValue.put("logTime", logHistory.getString(logHistory.getColumnIndex("logTime")));
            db.insert(LOG_HISTORY_TABLE_TEMP, null, logHisValue);
            Log.debug(TAG, "old record:" + logHisValue.toString());
        }
        // The cursor is closed before the table it reads from is dropped.
        logHistory.close();
        // After this only log_history_temp holds the rows, so the caller must recreate log_history
        // and copy them back.
        db.execSQL("DROP TABLE IF EXISTS " + LOG_HISTORY_TABLE_NAME);
    }

}
