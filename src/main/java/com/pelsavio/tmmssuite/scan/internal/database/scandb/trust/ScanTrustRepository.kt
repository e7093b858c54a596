/*
 * Keeps one process-wide repository over PrivacyApprovedDao that records trusted app and file
 * entries in a single table, told apart by Type. Inserts and deletes are launched on the IO
 * dispatcher in AppScope and return before the database changes. Lookups and replaceAppItem run on
 * the calling thread, and Room by default rejects queries on the main thread. Each insert reuses
 * the entryId of a matching row, or else generates a random UUID, and then posts a ScanTrustEvent
 * on TmBus2.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.trust

import androidx.lifecycle.LiveData
import app.scan2.AppPrivacyInfo
import com.pelsavio.android.base.bus.TmBus2
import com.pelsavio.android.base.util.Log
import scope.AppScope
import app.db.PrivacyApprovedEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.event2.ScanTrustEvent
import java.util.UUID

class ScanTrustRepository(private val trustDao: PrivacyApprovedDao) {

    companion object {
        private val lock = Object()
        /**
         * Set once by getOrCreate and kept for the process, so later calls ignore their trustDao
         * argument.
         */
        private var instance: ScanTrustRepository? = null

        @Synchronized
        fun getOrCreate(trustDao: PrivacyApprovedDao): ScanTrustRepository {
            if (instance == null) {
                synchronized(lock) {
                    instance = ScanTrustRepository(trustDao)
                }
            }
            return instance!!
        }
    }

    /**
     * Returns before the table is cleared, so an immediate read may still see old rows.
     */
    fun deleteAllData() {
        AppScope.scope().launch(Dispatchers.IO) {
            trustDao.clearAll()
        }
    }

    fun deleteByFilePath(filePath: String?) {
        if (filePath.isNullOrEmpty()) {
            return
        }
        AppScope.scope().launch(Dispatchers.IO) {
            trustDao.deleteByFilePath(filePath)
        }
    }

    /**
     * Removes only Type 1 rows for the package, across all version codes. A null or empty name
     * does nothing.
     */
    fun deleteByPkgName(pkgName: String?) {
        if (pkgName.isNullOrEmpty()) {
            return
        }
        AppScope.scope().launch(Dispatchers.IO) {
            trustDao.deleteByPackageAndType(pkgName, 1)
        }
    }

    private fun resolveId(f: PrivacyApprovedEntity?): String {
        return f?.entryId ?: UUID.randomUUID().toString()
    }

    /**
     * getAll is declared nullable, so a null result becomes an empty list.
     */
    fun getAllItems(): List<PrivacyApprovedEntity> {
        return trustDao.getAll() ?: emptyList()
    }

    fun getAllItemsLive(): LiveData<List<PrivacyApprovedEntity>> {
        return trustDao.observeAll()
    }

    /**
     * The id lookup also matches on version code, so a new version of a known package gets a fresh
     * UUID. Null numbers become 0. Null strings become empty, except versionName, filePath,
     * behaviorLeak and virusName, which pass through.
     */
    fun insertAppItem(pkgName: String?, appName: String?, versionCode: Int?, versionName: String?, filePath: String?,
                      privacyLeak: String?, privacyRiskLevel: Int?, behaviorLeak: String?, virusName: String?) {
        AppScope.scope().launch(Dispatchers.IO) {
            // Type 1 marks app entries, type 2 file entries
            val entity = PrivacyApprovedEntity(
                resolveId(trustDao.getByPackageVersionAndType(pkgName, versionCode ?: 0, 1)),
                pkgName ?: "",
                appName ?: "",
                versionCode ?: 0,
                versionName,
                filePath,
                privacyLeak ?: "",
                privacyRiskLevel ?: 0,
                "",
                0,
                1,
                behaviorLeak,
                virusName
            )
            trustDao.insert(entity)
            TmBus2.getInstance().post(event = ScanTrustEvent(null, pkgName))
            Log.debug("ScanTrustRepository", "insert app item:$filePath; versionName:$versionName")
        }
    }

    /**
     * Rows match on path alone, so re-adding the same path reuses its id. Version code is stored
     * as 0 and versionName as empty.
     */
    fun insertFileItem(pkgName: String?, appName: String?, filePath: String, privacyLeak: String?, privacyRiskLevel: Int, behaviorLeak: String?, virusName: String?) {
        AppScope.scope().launch(Dispatchers.IO) {
            val entity = PrivacyApprovedEntity(
                resolveId(trustDao.getByFilePath(filePath)),
                pkgName ?: "",
                appName ?: "",
                0,
                "",
                filePath,
                privacyLeak ?: "",
                privacyRiskLevel,
                "",
                0,
                2,
                behaviorLeak,
                virusName
            )
            trustDao.insert(entity)
            TmBus2.getInstance().post(event = ScanTrustEvent(filePath, null))
            Log.debug("ScanTrustRepository", "insert file item: $filePath")
        }
    }

    /**
     * Matches any version of the package, because the Type 1 lookup ignores version code.
     */
    fun isPackageApproved(pkgName: String?): Boolean {
        return !pkgName.isNullOrEmpty() && trustDao.getByPackageAndType(pkgName, 1) != null
    }

    fun isFileApproved(filePath: String?): Boolean {
        return !filePath.isNullOrEmpty() && trustDao.getByFilePath(filePath) != null
    }

    fun getFileItem(filePath: String?): PrivacyApprovedEntity? {
        return if (filePath.isNullOrEmpty()) null else trustDao.getByFilePath(filePath)
    }

    fun getPackageItem(pkgName: String?): PrivacyApprovedEntity? {
        return if (pkgName.isNullOrEmpty()) null else trustDao.getByPackageAndType(pkgName, 1)
    }

    /**
     * Does nothing unless a row already exists for filePath. It keeps that row's id, package, app
     * name and version name, overwrites the rest, sets Type 1 and posts no event.
     */
    fun replaceAppItem(filePath: String, pkgVersionCode: Int,
                       pkgLeakBitmap: String?,
                       pkgLeakScore: Int,
                       newAddLeakDetails: String?,
                       newAddPrivacyLevel: Int,
                       pkgMalwareDesc: String?,
                       privacyVersion: String?) {
        val f = getFileItem(filePath) ?: return
        val entity = PrivacyApprovedEntity(
            f.entryId,
            f.packageName,
            f.appName,
            pkgVersionCode,
            f.versionName,
            filePath,
            pkgLeakBitmap ?: "",
            pkgLeakScore,
            newAddLeakDetails ?: "",
            newAddPrivacyLevel,
            1,
            pkgMalwareDesc,
            privacyVersion
        )
        trustDao.insert(entity)
        Log.debug("ScanTrustRepository", "insert app upgrade item:${entity.packageName}; FilePath:$filePath; versionName:${entity.versionName}")
    }

    /**
     * Forwards the scan result's fields positionally into replaceAppItem, so it also does nothing
     * when appInfo.filePath has no row.
     */
    fun upgradeAppItem(appInfo : AppPrivacyInfo) {
        replaceAppItem(
            appInfo.filePath, appInfo.version.toInt(),
            appInfo.marsResult.leakBitmap,
            appInfo.marsResult.privacyRiskLevel, appInfo.marsResult.leakDetail,
            appInfo.marsResult.riskScore, appInfo.behavior, appInfo.virusName
        )
    }
}
