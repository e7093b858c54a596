/*
 * Wraps ScanHistoryDao for callers and keeps a single shared repository in the companion. The two
 * deletions are launched on the IO dispatcher in AppScope and return before they finish. History
 * is observed as LiveData filtered by the current privacy-scan setting. Inserts build a row with a
 * fresh UUID as its id, write it on the calling thread and return that id.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.history

import androidx.lifecycle.LiveData
import app.db.ScanHistoryEntity
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scope.AppScope
import java.util.UUID

class ScanHistoryRepository(private val scanHistoryDao: ScanHistoryDao) {
    companion object {
        private var instance: ScanHistoryRepository? = null
        private val lock = Object()

        /**
         * Returns the one shared repository; once it exists, later calls ignore the dao they pass.
         */
        @Synchronized
        fun getInstance(scanHistoryDao: ScanHistoryDao): ScanHistoryRepository {
            if (instance == null) {
                synchronized(lock) {
                    instance =
                        ScanHistoryRepository(scanHistoryDao)
                }
            }
            return instance!!
        }
    }

    /**
     * The caller gets no result or completion signal, so a query run right after this call may
     * still see the old rows.
     */
    fun deleteAllData() {
        AppScope.scope.launch(Dispatchers.IO) {
            scanHistoryDao.deleteAll()
        }
    }

    fun deleteHistoryBeforeDate(time: Long) {
        AppScope.scope.launch(Dispatchers.IO) {
            scanHistoryDao.deleteBefore(time)
        }
    }

    /**
     * Rows with a non-empty VirusName, or (with the app privacy scan on) at a privacy risk level at
     * or above the protection level the caller passes, whose ScanType is not 0 and that are not
     * purged (insertHistory writes Purged 0).
     */
    fun observeHistory(protectLevel: Int): LiveData<List<ScanHistoryEntity>> {
        // The privacy switch is read once per call, so a LiveData already returned keeps the
        // setting that held when it was requested.
        return scanHistoryDao.queryHistory(
            if (ScanSettings.isAppPrivacyScan()) 1 else 0,
            protectLevel,
            removeType = 0,
            false
        )
    }

    /**
     * Runs the insert on the calling thread and blocks until it completes. Room rejects queries on
     * the main thread unless its builder allows them, and ScanDataBase's builder does not, so with
     * that dao this must be called from a background thread.
     */
    fun insertHistory(
        packageName: String?,
        appName: String?,
        fileLocate: String?,
        timeReference: Long,
        appType: Int,
        scanType: Int,
        marsLeak: String?,
        marsPrivacyLevel: Int,
        virusName: String?,
        marsNewAddLeak: String?,
        marsNewAddPrivacyLevel: Int,
        behaviorLeak: String?
    ): String {
        // The random UUID makes a clash with an existing _id unlikely, so REPLACE practically
        // never overwrites a row; the id is returned so the caller can refer to this scan.
        val scanId = UUID.randomUUID().toString()
        // Arguments follow the entity's constructor order: the Purged position gets the literal 0,
        // and behaviorLeak, the column added by the 84→85 migration, comes last.
        val entity = ScanHistoryEntity(
            scanId,
            packageName,
            appName,
            fileLocate,
            timeReference,
            appType,
            scanType,
            marsLeak,
            marsPrivacyLevel,
            virusName,
            marsNewAddLeak,
            marsNewAddPrivacyLevel,
            0,
            behaviorLeak
        )

        scanHistoryDao.insert(entity)

        Log.info("ScanHistoryRepository", "insert history Log:" + entity.scanId);

        return scanId
    }

}
