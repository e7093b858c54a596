/*
 * Wraps DetectedDao for reading and writing detected-malware records, catching SQLite and
 * illegal-state errors so callers get empty results or no-ops instead of exceptions. Each public
 * write method runs its matching Record method in one of two ways, chosen by
 * FeatureFlags.isEnabled: in a coroutine on the IO dispatcher in AppScope, or directly on the
 * caller's thread. Records carry a random id but follow their package: a new detection for a
 * package that already has a record reuses that record's id.
 */
package com.pelsavio.tmmssuite.scan.internal.database.virusdb

import android.database.sqlite.SQLiteException
import app.db.VirusEntry
import feature.FeatureFlags
import scope.AppScope
import com.pelsavio.android.base.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class VirusRepository private constructor(private val virusDao: DetectedDao) {
    /**
     * Runs on the caller's thread. A null DAO result or a caught database error becomes an empty
     * list.
     */
    val all: List<VirusEntry?>
        get() {
            try {
                var entries = virusDao.getAll()
                if (null == entries) {
                    entries = emptyList()
                }
                return entries
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            return emptyList()
        }

    fun deleteAllData() {
        // With the flag on, the delete is queued and this returns before it finishes. With it off,
        // the caller's thread does the database work.
        if (FeatureFlags.isEnabled) {
            AppScope.scope.launch(Dispatchers.IO) { deleteAllRecords() }
        } else {
            deleteAllRecords()
        }
    }

    fun deleteDataById(id: String?) {
        if (FeatureFlags.isEnabled) {
            AppScope.scope.launch(Dispatchers.IO) { deleteRecordById(id) }
        } else {
            deleteRecordById(id)
        }
    }

    fun deleteDataByPkgName(pkgName: String?) {
        if (FeatureFlags.isEnabled) {
            AppScope.scope.launch(Dispatchers.IO) { deleteRecordsByPkgName(pkgName) }
        } else {
            deleteRecordsByPkgName(pkgName)
        }
    }

    /**
     * Uses the same dispatch rule as the delete methods. A null or empty package name makes the
     * insert do nothing.
     */
    fun insert(
        malwareInfo: String?,
        pkgName: String?,
        scanFileType: Int,
        scanResultDetail: String?,
        behaviorBitmap: String?
    ) {
        if (FeatureFlags.isEnabled) {
            AppScope.scope.launch(Dispatchers.IO) {
                insertRecord(
                    malwareInfo,
                    pkgName,
                    scanFileType,
                    scanResultDetail,
                    behaviorBitmap
                )
            }
        } else {
            insertRecord(malwareInfo, pkgName, scanFileType, scanResultDetail, behaviorBitmap)
        }
    }

    fun deleteAllRecords() {
        try {
            virusDao.deleteAll()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun deleteRecordById(id: String?) {
        try {
            // A null or empty id deletes nothing.
            if (!id.isNullOrEmpty()) {
                virusDao.deleteById(id)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun deleteRecordsByPkgName(pkgName: String?) {
        // A null or empty package name skips the DAO call entirely.
        if (!pkgName.isNullOrEmpty()) {
            try {
                virusDao.deleteByPackageName(pkgName)
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    fun insertRecord(
        malwareInfo: String?,
        pkgName: String?,
        scanFileType: Int,
        scanResultDetail: String?,
        behaviorBitmap: String?
    ) {
        try {
            if (!pkgName.isNullOrEmpty()) {
                // The lookup decides which id to use. For example, if package p already has a row
                // with id X, a new detection for p is built with id X and the new fields instead
                // of a fresh UUID.
                val detectedRecord = virusDao.getByPackageName(pkgName)
                val entry: VirusEntry = if (null == detectedRecord) {
                    VirusEntry(
                        UUID.randomUUID().toString(),
                        malwareInfo,
                        pkgName,
                        scanFileType,
                        scanResultDetail,
                        behaviorBitmap
                    )
                } else {
                    // keep the original id when new malware detected under same package.
                    VirusEntry(
                        detectedRecord.id,
                        malwareInfo,
                        pkgName,
                        scanFileType,
                        scanResultDetail,
                        behaviorBitmap
                    )
                }
                virusDao.insert(entry)
                // Logs the row count after the insert, which costs one extra query.
                Log.info("VirusRepository", "insert new entry:" + virusDao.getCount())
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Treats id as a package name and looks it up with getByPackageName. Returns true only when a
     * record is found, and false for empty input or any caught error.
     */
    fun containsId(id: String?): Boolean {
        try {
            if (!id.isNullOrEmpty()) {
                return (null != virusDao.getByPackageName(id))
            }
        } catch (e: SQLiteException) {
            // ignored
        } catch (e: IllegalStateException) {
            // ignored
        }
        return false
    }

    companion object {
        private var instance: VirusRepository? = null
        private val lock = Any()

        @Synchronized
        fun getOrCreate(virusDao: DetectedDao): VirusRepository {
            // Only the DAO from the first call is kept, and later calls return that same instance
            // whatever DAO they pass.
            if (null == instance) {
                synchronized(lock) { instance = VirusRepository(virusDao) }
            }
            return instance!!
        }
    }
}
