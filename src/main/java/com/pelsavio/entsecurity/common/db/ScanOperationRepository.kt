package com.pelsavio.entsecurity.common.db

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import app.about.AppInfo
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.TimeUtils
import dao.ScanOperationDao
import dao.ScanOperationEntry
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Repository that wraps dao object.
 *
 * Starting point for interactions with the ScanOperationEntry database.
 *
 */
class ScanOperationRepository(
    private val dao: ScanOperationDao?,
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
        // On the main thread the insert and cleanup are queued; elsewhere they run on the caller's
        // thread before returning.
        if (isOnMainThread()) {
            runOnDiskThread(runnable)
        } else {
            runnable.run()
        }
    }

    fun getAllEntries(): LiveData<List<ScanOperationEntry>>? {
        // Returns observable data; whether the query runs here or later depends on the dao.
        return dao!!.getAll()
    }

    fun addEntry(
        requestType: Int,
        operationType: Int,
        data: String
    ): ScanOperationEntry {
        // Returned at once, possibly before the insert has happened.
        val entry = ScanOperationEntry(requestType, operationType, data)
        runOffMainThread {
            dao!!.insert(entry)
            // Entries older than 180 days (in milliseconds) are removed.
            val expiredDate = TimeUtils.now() - 15552000000L
            dao.deleteOlderThan(expiredDate)
        }
        return entry
    }

    companion object{
        private var instance: ScanOperationRepository? = null
        private val lock = Any()
        private val LOG_TAG = ScanOperationRepository::class.java.simpleName

        /**
         * Helper function to get the ScanOperationRepository .
         */
        @JvmStatic
        @Synchronized
        fun getRepository(): ScanOperationRepository? {
            // Each call makes a new single-thread executor in createRepository, though only the
            // first ever becomes the repository's executor.
            return createRepository()
        }

        @Synchronized
        fun createRepository(): ScanOperationRepository? {
            val context = AppInfo.appContext
            val diskIO = Executors.newSingleThreadExecutor()
            return getOrCreateRepository(context, diskIO)
        }

        /**
         * Helper function to get the ScanOperationRepository .
         */
        @Synchronized
        fun getOrCreateRepository(context: Context?, diskIO: Executor): ScanOperationRepository? {
            // The first call fixes the context and executor; later arguments are ignored once an
            // instance exists.
            Log.debug(LOG_TAG, "Getting the repository")
            instance ?: synchronized(lock) {
                // Throws if context is null when no repository exists yet.
                val database = ScanOperationDatabase.getDatabase(context!!)
                val dao = database!!.getDao()
                instance = ScanOperationRepository(dao, diskIO)
                Log.debug(LOG_TAG, "Made new repository")
            }
            return instance
        }
    }

    /**
     * Check if current thread is main thread, by comparing main looper to our current thread looper. */
     private fun isOnMainThread() = Looper.getMainLooper() == Looper.myLooper()
}
