/*
 * Room database with a single key-value table, seeded from a bundled asset file and reached
 * through one lazily built process-wide instance.
 */
package com.pelsavio.tmmssuite.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.keystore.EncryptKeyDao
import app.keystore.EncryptKeyEntity
import app.zenderen.GlobalState

@Database(entities = [EncryptKeyEntity::class], version = 1, exportSchema = false)
abstract class EncryptKeyDatabase : RoomDatabase() {
    abstract val valueDao: EncryptKeyDao
    /**
     * Returns whatever the DAO finds for the key; if the query throws, the stack trace is printed
     * and the initial empty value comes back instead.
     */
    fun getValueByKey(key: String): String {
        var value = ""
        try {
            value = valueDao.getValue(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    companion object {
        /**
         * Built once, on the first getInstance call, with the global context, which must not be
         * null. The asset copy fills the database file when it is first created, and main-thread
         * queries are allowed.
         */
        private val instance: Lazy<EncryptKeyDatabase> = lazy {

                Room.databaseBuilder(
                    GlobalState.context!!,
                    EncryptKeyDatabase::class.java,
                    "encrypt.db"
                ).createFromAsset("database/assetencrypt.db")
                    .allowMainThreadQueries()
                    .build()

        }

        @JvmName("getInstance")
        fun getInstance(): EncryptKeyDatabase {
            return instance.value
        }
    }
}
