/*
 * Declares the Room database for scan results at version 4 and opens it lazily. Upgrades from
 * version 1 or 2 jump straight to 3 by dropping and recreating the detected table, which throws
 * away stored results. The 3-to-4 step adds a behaviorBitmap column. Each migration sets
 * rescanRequired so other code can see that results were lost or lack the new column, but a
 * destructive fallback on an unlisted path does not set it.
 */
package com.pelsavio.tmmssuite.scan.internal.database.virusdb

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.db.VirusEntry
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log

@Database(entities = [VirusEntry::class], version = 4, exportSchema = false)
abstract class VirusDataBase : RoomDatabase() {
    abstract fun virusDao(): DetectedDao

    companion object {
        val instance: VirusDataBase by lazy {
            val context = GlobalState.context!!
            // Because migrations exist from both 1 and 2 to 3, Room can reach 4 from either old
            // version by chaining with 3 to 4.
            Room.databaseBuilder(context, VirusDataBase::class.java, "scanresult.db")
                .addMigrations(MIGRATION_1_3, MIGRATION_2_3, MIGRATION_3_4)
                .fallbackToDestructiveMigration()
                .build()
        }

        private val MIGRATION_1_3: Migration = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("VirusDataBase", "virus db upgrade...1 to 2")
                database.execSQL("DROP TABLE detected")
                database.execSQL("CREATE TABLE detected (_id TEXT NOT NULL, malwareInfo TEXT, malwarePackageName TEXT, scanResultType INTEGER NOT NULL, scanResultDetail TEXT, PRIMARY KEY(_id))")
                rescanRequired = true
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("VirusDataBase", "virus db upgrade...2 to 3")
                database.execSQL("DROP TABLE detected")
                database.execSQL("CREATE TABLE detected (_id TEXT NOT NULL, malwareInfo TEXT, malwarePackageName TEXT, scanResultType INTEGER NOT NULL, scanResultDetail TEXT, PRIMARY KEY(_id))")
                rescanRequired = true
            }
        }

        /** Used to add behavior bitmap.  */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("VirusDataBase", "virus db upgrade...3 to 4")
                // Existing rows get NULL in the new column, and a rescan is flagged so it can be
                // filled.
                database.execSQL("ALTER TABLE detected ADD COLUMN behaviorBitmap TEXT")
                rescanRequired = true
            }
        }
        /**
         * This flag is held only in memory and nothing here resets it. Migrations run when Room
         * first opens the database, usually on the first query, so the flag is only meaningful
         * after that.
         */
        var rescanRequired = false
    }
}
