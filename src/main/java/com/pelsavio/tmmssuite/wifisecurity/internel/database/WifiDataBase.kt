/*
 * Keeps a Room database of trusted Wi-Fi entries in "wifi.db", shared as one lazily built instance
 * per process. getDatabase builds that instance under a lock and stores the caller's context in
 * mContext. The 1-to-2 migration needs mContext, because a Migration gets no context of its own.
 * The migration copies the TrustedWifi rows from the older "wtp.db" file into the Room table and
 * then drops them from that older file.
 */
package com.pelsavio.tmmssuite.wifisecurity.internel.database

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.wifi4.TrustedWifi
import wifi.WifiDao
import wifi.WtpDatabaseHelper

@Database(entities = [TrustedWifi::class], version = 2, exportSchema = false)
abstract class WifiDataBase : RoomDatabase() {
    abstract fun getWifiDao(): WifiDao

    companion object {
        /**
         * Assigned on every getDatabase call, so it holds the context of the latest caller, not
         * only the application context.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var mContext: Context
        @Volatile
        private var instance: WifiDataBase? = null
        private val TAG: String = "ScanDataBase"

        fun getDatabase(context: Context): WifiDataBase {
            mContext = context
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each building a
            // database.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext,
                    WifiDataBase::class.java, "wifi.db")
                    .fallbackToDestructiveMigration()
                    .addMigrations(MIGRATION_1_2)
                    .build().also { instance = it }
            }
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            @SuppressLint("Range")
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i(TAG, "upgrade wifi database from 1 to 2 ...")
                try {
                    // The column types, NOT NULL flags and primary key have to match what Room
                    // expects for TrustedWifi, or Room rejects the schema after the migration.
                    database.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))")
                    database.execSQL("CREATE INDEX IF NOT EXISTS `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)")

                    // Opens the separate "wtp.db" file through WtpDatabaseHelper at version 14;
                    // the rows come from there, not from the Room database being migrated.
                    val dbHelper = WtpDatabaseHelper(mContext, "wtp.db", null, 14)
                    val sqliteDb: SQLiteDatabase = dbHelper.writableDatabase
                    val cursor: Cursor = sqliteDb.rawQuery("SELECT * FROM TrustedWifi", null)
                    while (cursor.moveToNext()) {
                        val _id = cursor.getString(cursor.getColumnIndex("_id"))
                        val Bssid = cursor.getString(cursor.getColumnIndex("Bssid"))
                        val Name = cursor.getString(cursor.getColumnIndex("Name"))
                        val DateCreated = cursor.getLong(cursor.getColumnIndex("DateCreated"))
                        database.execSQL("INSERT INTO TrustedWifi (_id,Bssid,Name,DateCreated) VALUES(?,?,?,?)",
                            arrayOf<Any?>(_id, Bssid, Name, DateCreated))
                    }
                    // Runs only after every row has been copied. If an earlier step throws, the
                    // old table is left in place.
                    sqliteDb.execSQL("DROP TABLE IF EXISTS TrustedWifi")
                } catch (e: Exception) {
                    Log.w(TAG, "migrate 1-->2: ", e)
                }
            }
        }
    }
}
