package com.pelsavio.entsecurity.common.db

import android.content.Context
import android.os.Looper
import app.about.AppInfo
import com.pelsavio.android.base.util.Log
import dao.NetApiDao
import dao.NetApiEntry
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Repository that wraps dao object.
 *
 * Starting point for interactions with the NetApiEntry database.
 *
 */
class NetApiRepository(
    private val dao: NetApiDao?,
    private val mDiskIO: Executor
){
    /**
     * Schedule a [runnable] for execution on disk i/o thread. */
    private fun runOnDiskThread(runnable: Runnable) {
        mDiskIO.execute(runnable)
    }

    /**
     * If we're in the main thread, schedules the [runnable] to be execution on
     * disk i/o thread, otherwise executes immediately.
     */
    private fun runOffMainThread(runnable: Runnable) {
        // Writes called on the main thread are queued and finish later; on any other thread they
        // run synchronously before returning.
        if (isOnMainThread()) {
            runOnDiskThread(runnable)
        } else {
            runnable.run()
        }
    }

    fun clearAll() {
        runOffMainThread {
            // Throws if the repository was built with a null dao.
            dao!!.deleteAll()
        }
    }

    fun deleteEntry(id: String) {
        runOffMainThread {
            dao!!.deleteById(id)
        }
    }

    /**
     * Runs the query on the calling thread, not the disk executor.
     */
    fun getAllEntries(): List<NetApiEntry>? {
        return dao!!.getAll()
    }

    fun addEntry(
        api: String,
        success: Int,
        failed: Int,
        data: String
    ): NetApiEntry {
        // The entry is returned before the insert may have run, so any database-generated values
        // may not be set yet.
        val entry = NetApiEntry(api, success, failed, data)
        runOffMainThread {
            dao!!.insert(entry)
        }
        return entry
    }

    companion object{
        private var instance: NetApiRepository? = null
        private val lock = Any()
        private val LOG_TAG = NetApiRepository::class.java.simpleName

        /**
         * Helper function to get the NetApiRepository .
         */
        @JvmStatic
        @Synchronized
        fun getRepository(): NetApiRepository? {
            // Every call goes through createRepository, which makes a new single-thread executor
            // even when an instance already exists and then goes unused.
            return createRepository()
        }

        @Synchronized
        fun createRepository(): NetApiRepository? {
            val context = AppInfo.appContext
            val diskIO = Executors.newSingleThreadExecutor()
            return getOrCreateRepository(context, diskIO)
        }

        /**
         * Helper function to get the NetApiRepository .
         */
        @Synchronized
        fun getOrCreateRepository(context: Context?, diskIO: Executor): NetApiRepository? {
            // Creates the repository only when none exists; later calls keep the first instance
            // and its executor, ignoring the given context and diskIO.
            Log.debug(LOG_TAG, "Getting the repository")
            instance ?: synchronized(lock) {
                // Throws if context is null on the first call.
                val database = NetApiDatabase.getDatabase(context!!)
                val dao = database!!.getDao()
                instance = NetApiRepository(dao, diskIO)
                Log.debug(LOG_TAG, "Made new repository")
            }
            return instance
        }
    }

    /**
     * Check if current thread is main thread, by comparing main looper to our current thread looper. */
     private fun isOnMainThread() = Looper.getMainLooper() == Looper.myLooper()
}
