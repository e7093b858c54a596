/*
 * Single repository over PrivacyDao for storing and removing privacy scan results. When
 * FeatureFlags.isEnabled is on, deletes and inserts are launched on AppScope's IO dispatcher and
 * return at once. Otherwise they run on the calling thread. Reads and deleteAll always run on the
 * caller. An insert first looks up any existing record for the app and keeps its id, so the
 * REPLACE insert overwrites that record instead of adding a second one.
 */
package com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy

import android.database.SQLException
import androidx.lifecycle.LiveData
import app.db.PrivacyEntry
import com.pelsavio.android.base.util.Log
import feature.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scope.AppScope
import app.scan2.AppPrivacyInfo
import java.util.UUID

/**
 * The constructor is private, so instances come only from getInstance.
 */
class PrivacyRepository private constructor(
    private val privacyDao: PrivacyDao
) {
    fun deleteAll() {
        privacyDao.deleteAll()
    }

    fun deleteDataByFilePath(filePath: String?) {
        // The empty check runs before anything is launched. Unlike the other deletes, this one has
        // no catch for SQLException.
        if (filePath.isNullOrEmpty()) return

        if (FeatureFlags.isEnabled) {
            AppScope.getScope().launch(Dispatchers.IO) {
                privacyDao.deleteByFilePath(filePath)
            }
        } else {
            privacyDao.deleteByFilePath(filePath)
        }
    }

    /**
     * The null or empty check happens inside deleteById, so with the flag on a coroutine is
     * launched even for a null id.
     */
    fun deleteDataById(id: String?) {
        if (FeatureFlags.isEnabled) {
            AppScope.getScope().launch(Dispatchers.IO) {
                deleteById(id)
            }
        } else {
            deleteById(id)
        }
    }

    fun deleteDataByPkgName(pkgName: String?) {

        if (FeatureFlags.isEnabled) {
            AppScope.getScope().launch(Dispatchers.IO) {
                deleteByPkgName(pkgName)
            }
        } else {
            deleteByPkgName(pkgName)
        }
    }

    /**
     * -1 means there is no record for this package, which includes a null name.
     */
    fun getRiskLevel(pkgName: String?): Int {
        return privacyDao.getByPkgName(pkgName)?.privacyRiskLevel ?: -1
    }

    fun getAllRecords(): List<PrivacyEntry> = privacyDao.getAll() ?: listOf()

    /**
     * Observers get a new list each time mars_record changes, not just once.
     */
    fun getRecordsByRiskLevel(riskLevel: Int): LiveData<List<PrivacyEntry>> {
        return privacyDao.getByRiskLevel(riskLevel)
    }

    /**
     * With the flag on, the lookup and write happen later, so a read made right after this call
     * may not see the entry yet.
     */
    fun insert(appInfo: AppPrivacyInfo) {
        if (FeatureFlags.isEnabled) {
            AppScope.getScope().launch(Dispatchers.IO) {
                insertEntry(appInfo)
            }
        } else {
            insertEntry(appInfo)
        }
    }

    private fun deleteById(id: String?) {
        if (id.isNullOrEmpty()) return
        try {
            privacyDao.deleteById(id)
        } catch (exception: SQLException) {
            exception.printStackTrace()
        }
    }

    private fun deleteByPkgName(pkgName: String?) {
        if (pkgName.isNullOrEmpty()) return
        try {
            privacyDao.deleteByPkgName(pkgName)
        } catch (exception: SQLException) {
            exception.printStackTrace()
        }
    }

    private fun insertEntry(appInfo: AppPrivacyInfo) {
        try {
            // External entries are matched by file path. All others are matched by package name.
            val marsRecord: PrivacyEntry? =
                if (appInfo.isExternal) {
                    privacyDao.getByFilePath(appInfo.filePath)
                } else {
                    privacyDao.getByPkgName(appInfo.pkgName)
                }

            // an existing record keeps its id, a new one gets a random id
            val privacyEntry = if (marsRecord != null) {
                // The two branches differ only in id. The fifth argument is 2 for external entries
                // and 1 for all others.
                PrivacyEntry(
                    marsRecord.id,
                    appInfo.pkgName,
                    appInfo.appName,
                    appInfo.filePath,
                    if (appInfo.isExternal) 2 else 1,
                    appInfo.marsResult.status,
                    appInfo.marsResult.leakBitmap,
                    appInfo.marsResult.privacyRiskLevel,
                    appInfo.virusName,
                    appInfo.marsResult.leakDetail,
                    appInfo.marsResult.riskScore
                )
            } else {
                PrivacyEntry(
                    UUID.randomUUID().toString(),
                    appInfo.pkgName,
                    appInfo.appName,
                    appInfo.filePath,
                    if (appInfo.isExternal) 2 else 1,
                    appInfo.marsResult.status,
                    appInfo.marsResult.leakBitmap,
                    appInfo.marsResult.privacyRiskLevel,
                    appInfo.virusName,
                    appInfo.marsResult.leakDetail,
                    appInfo.marsResult.riskScore
                )
            }

            // Because the id was reused, this replaces the existing row. A new random id adds a
            // row instead.
            privacyDao.insert(privacyEntry)
            // Logs the total row count after each write, which costs one extra query per insert.
            Log.info(TAG, "insert new entry:" + privacyDao.getCount())
        } catch (exception: SQLException) {
            exception.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "PrivacyRepository"
        /**
         * Shared by every caller once it has been created.
         */
        private var instance: PrivacyRepository? = null
        private val obj = Any()

        @Synchronized
        fun getInstance(privacyDao: PrivacyDao): PrivacyRepository {
            if (null == instance) {
                synchronized(obj) {
                    instance = PrivacyRepository(privacyDao)
                }
            }
            return instance!!
        }
    }
}
