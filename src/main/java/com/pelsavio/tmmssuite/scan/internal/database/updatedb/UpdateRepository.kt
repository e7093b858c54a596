/*
 * Lets callers write or clear update log entries without blocking. Each call launches its DAO work
 * on the IO dispatcher in AppScope and returns at once, so the write may not have finished when
 * the call returns.
 */
package com.pelsavio.tmmssuite.scan.internal.database.updatedb

import app.db.UpdateLogEntry
import scope.AppScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

class UpdateRepository(private val updateDao: UpdateDao) {
    fun deleteAll() {
        AppScope.scope.launch(Dispatchers.IO) { updateDao.deleteAll() }
    }

    fun insert(updateType: Int, result: String?) {
        AppScope.scope.launch(Dispatchers.IO) {
            // Each entry gets a fresh random UUID and the current epoch milliseconds, so repeated
            // inserts never replace one another.
            val updateEntity = UpdateLogEntry(
                UUID.randomUUID().toString(),
                updateType,
                result,
                Date().time
            )
            updateDao.insert(updateEntity)
        }
    }

    companion object {
        private var instance: UpdateRepository? = null
        private val lock = Any()

        @Synchronized
        fun getOrCreate(updateDao: UpdateDao): UpdateRepository {
            // Only the DAO from the first call is kept, and later calls return that same instance
            // whatever DAO they pass.
            if (null == instance) {
                synchronized(lock) { instance = UpdateRepository(updateDao) }
            }
            return instance!!
        }
    }
}
