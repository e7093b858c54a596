/*
 * Single process-wide SQLiteOpenHelper for database "mxsdk.db" at version 2. onCreate makes no
 * tables, and any version change drops the "misc" table.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MxDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mxsdk.db";

    private static MxDBHelper sInstance;

    private MxDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first call fixes the application context for the instance. Later contexts are ignored.
     */
    public static synchronized MxDBHelper getInstance(Context con) {
        if (sInstance == null) {
            sInstance = new MxDBHelper(con.getApplicationContext());
        }
        return sInstance;
    }
    /**
     * Returns null until getInstance(Context) has been called.
     */
    public static synchronized MxDBHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any version change, discard the old table
        if (oldVersion != newVersion) {
            db.execSQL("drop table if exists misc");
        }
    }
}
