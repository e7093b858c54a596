/*
 * Declares the Room database for update log entries at schema version 2 and opens it once, lazily,
 * on first access. The 1-to-2 migration rebuilds TMUpdateLog with _id as primary key while keeping
 * its rows, and any other upgrade path with no migration drops the data.
 */
package com.pelsavio.tmmssuite.scan.internal.database.updatedb

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.db.UpdateLogEntry
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log

@Database(entities = [UpdateLogEntry::class], version = 2, exportSchema = false)
abstract class UpdateDataBase : RoomDatabase() {
    abstract fun updateDao(): UpdateDao

    companion object {
        val instance: UpdateDataBase by lazy {
            // GlobalState.context must be set before instance is first read, or the !! throws.
            val context = GlobalState.context!!
            Room.databaseBuilder(context, UpdateDataBase::class.java, "updatelog.db")
                .fallbackToDestructiveMigration()
                .addMigrations(MIGRATION_1_2)
                .build()
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.info("UpdateDataBase", "update db upgrade...")
                database.execSQL("CREATE TABLE TMUpdateLog_new (_id TEXT NOT NULL, Type INTEGER NOT NULL, Result TEXT, DateCreated INTEGER NOT NULL, PRIMARY KEY(_id))")
                // Rows are copied before the old table is dropped, so existing log entries survive
                // the rebuild.
                database.execSQL("INSERT INTO TMUpdateLog_new (_id,Type,Result,DateCreated) SELECT _id,Type,Result,DateCreated FROM TMUpdateLog")
                database.execSQL("DROP TABLE IF EXISTS TMUpdateLog")
                // The rename must come after the drop, because the old name is still taken until
                // then.
                database.execSQL("ALTER TABLE TMUpdateLog_new RENAME TO TMUpdateLog")
            }
        }
    }
}
