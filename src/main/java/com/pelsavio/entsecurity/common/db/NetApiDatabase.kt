/*
 * Room database holding NetApiEntry rows in the file netapi.db. getDatabase builds it on the first
 * call under a lock and returns that same instance afterward. A version change drops and recreates
 * the tables instead of migrating them.
 */
package com.pelsavio.entsecurity.common.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.NetApiDao
import dao.NetApiEntry

@Database(entities = [NetApiEntry::class], exportSchema = false, version = 1)
abstract class NetApiDatabase : RoomDatabase() {

    abstract fun getDao(): NetApiDao

    companion object {
        private var instance: NetApiDatabase? = null

        private val lock = Any()

        fun getDatabase(context: Context): NetApiDatabase? {
            synchronized(lock) {
                instance?: run {
                    // Uses the application context so the cached instance does not keep a caller's
                    // shorter-lived context alive.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        NetApiDatabase::class.java,
                        "netapi.db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                }
                return instance
            }
        }
    }
}
