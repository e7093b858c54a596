/*
 * Room database that keeps repack-app and vulnerable-app entries together in one file, opened once
 * per process the first time getInstance is called. deleteAllData empties both tables, either on a
 * background IO coroutine or on the calling thread, depending on the feature flag.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb

import android.database.sqlite.SQLiteDiskIOException
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.RepackEntry
import app.db.VulnerableAppEntry
import app.zenderen.GlobalState
import feature.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scope.AppScope

@Database(entities = [RepackEntry::class, VulnerableAppEntry::class], version = 3, exportSchema = false)
abstract class ExtraDataBase : RoomDatabase() {
    abstract fun repackAppDao(): RepackAppDao
    abstract fun vulAppDao(): VulAppDao
    companion object {
        private val instance: Lazy<ExtraDataBase> = lazy {
            // The context must already be set when getInstance is first called, or the !! throws.
            // If the schema version changes and there is no migration, the tables are dropped and
            // rebuilt, so all stored data is lost.
            Room.databaseBuilder(GlobalState.context!!, ExtraDataBase::class.java, "extrascan.db")
                .fallbackToDestructiveMigration()
                .build()
        }

        fun getInstance(): ExtraDataBase {
            return instance.value
        }
    }

    fun deleteAllData() {
        // With the flag on, the caller returns before the tables are empty. With it off, the work
        // runs on the caller's thread, and this builder does not allow queries on the main thread.
        if (FeatureFlags.isEnabled) {
            AppScope.getScope().launch(Dispatchers.IO) {
                clearRecords()
            }
        } else {
            clearRecords()
        }
    }

    /**
     * Both clears sit in one try block, so a disk error in the repack clear also skips the
     * vulnerable-app clear. The error is printed, not rethrown.
     */
    private fun clearRecords() {
        try {
            repackAppDao().clear()
            vulAppDao().clear()
        } catch (exception: SQLiteDiskIOException) {
            exception.printStackTrace()
        }
    }
}
