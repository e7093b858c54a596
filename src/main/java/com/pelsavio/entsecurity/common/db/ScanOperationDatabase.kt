/*
 * Room database holding ScanOperationEntry rows in the file scan_operation.db, kept as one lazily
 * built instance per process. A version change discards the stored rows rather than migrating
 * them.
 */
package com.pelsavio.entsecurity.common.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.ScanOperationDao
import dao.ScanOperationEntry

@Database(entities = [ScanOperationEntry::class], exportSchema = false, version = 1)
abstract class ScanOperationDatabase : RoomDatabase() {

    abstract fun getDao(): ScanOperationDao

    companion object {
        private var instance: ScanOperationDatabase? = null

        private val lock = Any()

        fun getDatabase(context: Context): ScanOperationDatabase? {
            // Holding the lock across the null check and the build means two threads calling this
            // together still open only one database.
            synchronized(lock) {
                instance?: run {
                    // The application context keeps the cached database from retaining a
                    // shorter-lived caller context.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        ScanOperationDatabase::class.java,
                        "scan_operation.db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                }
                return instance
            }
        }
    }
}
