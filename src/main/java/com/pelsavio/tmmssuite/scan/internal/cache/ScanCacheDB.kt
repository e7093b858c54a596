/*
 * Caches scan outcomes in a Room database named scan_cache with two tables. MarsTaskKey rows hold
 * a threat name per file; cacheResult writes them and findCachedResult reads them. LocalScanReturn
 * rows hold a local verdict stamped with the pattern version; saveLocalResult writes them and
 * restoreFromCache reads them. Targets whose source is "Storage" are keyed by absolute path with
 * version 0, and others by package name and versionCode. Both keys also include file size and
 * last-modified time, so a changed file finds no match. Except for clearAsync, all DAO calls run
 * on the caller's thread.
 */
package com.pelsavio.tmmssuite.scan.internal.cache

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.ScanData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ScanTarget
import scope.AppScope
import storage.dao.LocalScanReturnDao
import storage.dao.MarsTaskKeyDao
import entity.LocalScanReturn
import entity.MarsTaskKey

@Database(entities = [MarsTaskKey::class, LocalScanReturn::class], exportSchema = false, version = 1)
abstract class ScanCacheDB : RoomDatabase() {

    abstract val fileCacheDao : MarsTaskKeyDao

    abstract val cacheDao : LocalScanReturnDao

    /**
     * Returns at once, while the wipe of both tables runs later on the IO dispatcher. A read made
     * right after this call may still see old rows.
     */
    fun clearAsync() {
        AppScope.get().launch (Dispatchers.IO) {
            clearAllTables()
        }
    }

    fun findCachedResult(target: ScanTarget?): String? {
        // A non-Storage target without packageInfo gets no query and returns null. When several
        // rows match, only the first is returned.
        val file = target?.file ?: return null
        val info = target.packageInfo
        var cachedResult: List<String>? = null
        if (target.source == "Storage") {
            cachedResult = fileCacheDao.queryTaskKeysByNameAndFileInfo(file.absolutePath, file.length(), file.lastModified())
        } else if (info != null){
            cachedResult = fileCacheDao.queryTaskKeys(info.packageName, file.length(), file.lastModified(), info.versionCode)
        }
        return if (cachedResult.isNullOrEmpty()) null else cachedResult[0]
    }

    fun saveLocalResult(target: ScanTarget?) {
        if (target == null) return
        val file = target.file ?: return
        val origin = target.source
        val info = target.packageInfo
        val threat = target.virusName
        var record: LocalScanReturn? = null
        Log.debug("ScanCache-save local ret-${file.absoluteFile}-${threat}")
        // A null or empty threat stores isMalware 0; any other name stores 1.
        if (origin == "Storage") {
            record = LocalScanReturn(
                file.absolutePath,
                0,
                file.length(),
                file.lastModified(),
                if (threat.isNullOrEmpty()) 0 else 1,
                threat,
                ScanData.patternVersion,
                System.currentTimeMillis()
            )
        } else if (info != null) {
            record = LocalScanReturn(
                info.packageName,
                info.versionCode,
                file.length(),
                file.lastModified(),
                if (threat.isNullOrEmpty()) 0 else 1,
                threat,
                ScanData.patternVersion,
                System.currentTimeMillis()
            )
        }

        record?.let {
            cacheDao.insert(it)
        }
    }

    fun cacheResult(target: ScanTarget?, threatName: String?) {
        target ?: return
        // A null threatName stores nothing, so only named threats enter this table.
        threatName ?: return
        val file = target.file ?: return
        val info = target.packageInfo
        var result: MarsTaskKey? = null
        if (target.source == "Storage") {
            result = MarsTaskKey(file.absolutePath, 0, file.length(), file.lastModified(), threatName)
        } else if (info != null) {
            result = MarsTaskKey(info.packageName, info.versionCode, file.length(), file.lastModified(), threatName)
        }

        result?.let {
            fileCacheDao.insert(it)
        }
    }

    fun restoreFromCache(target: ScanTarget?) : Boolean {
        var result: List<LocalScanReturn>
        if (target == null) return false
        val file = target.file ?: return false
        if (target.source == "Storage") {
            result = cacheDao.queryByPackageAndFileInfo(file.absolutePath, file.length(), file.lastModified())
        } else {
            Log.debug("ScanCache-test get-${file.absoluteFile}-2")
            val info = target.packageInfo ?: return false
            result = cacheDao.queryByPackageVersionAndFileInfo(info.packageName, info.versionCode, file.length(), file.lastModified())
        }

        // Only exactly one matching row is used; zero rows or several rows both return false.
        if (result.size == 1) {
            Log.debug("ScanCache-test get-${file.absoluteFile}-1")
            val returnRecord = result[0]
            // A row saved under a different pattern version counts as stale and returns false. On
            // a version match, true is returned for clean and malware rows alike, and a clean row
            // leaves target.virusName untouched.
            if (ScanData.patternVersion == returnRecord.patternVersionCode) {
                if (returnRecord.isMalware != 0) {
                    target.virusName = returnRecord.malwareName
                    target.cloudResult = 400
                }
                Log.debug("ScanCache-test get-${file.absoluteFile}-3")
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * lazy is synchronized by default, so the first getInstance call builds the single
         * instance. That call throws if GlobalState.context is still null.
         * fallbackToDestructiveMigration drops the cached rows when the schema version changes
         * without a migration.
         */
        private val instanceLazy = lazy {
            Room.databaseBuilder(
                GlobalState.context!!,
                ScanCacheDB::class.java,
                "scan_cache"
            ).fallbackToDestructiveMigration().build()
        }

        fun getInstance(): ScanCacheDB = instanceLazy.value
    }
}
