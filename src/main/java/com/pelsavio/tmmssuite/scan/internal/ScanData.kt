/*
 * Stores scan counters, timestamps and update flags in one MMKV store, and gives static access to
 * the repositories that hold privacy, virus, repack, history and trust records. Every persisted
 * property reads or writes the store on each access, so a getter always returns the last encoded
 * value and nothing is cached in memory. Trust changes move an item between two sides. Removing
 * trust adds the item's stored risk back to a counter and deletes its trust row, while recording
 * trust inserts a row and subtracts from the matching counter. Callback-style fetchers query on
 * Dispatchers.IO and deliver results on the main thread, whereas the plain getters query on the
 * calling thread.
 */
package com.pelsavio.tmmssuite.scan.internal

import androidx.lifecycle.LiveData
import scope.AppScope
import com.tencent.mmkv.MMKV
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption
import com.pelsavio.tmmssuite.scan.internal.database.extradb.ExtraDataBase
import app.model.EngineManager
import app.db.MdmTrustEntry
import app.db.PrivacyApprovedEntity
import app.db.PrivacyEntry
import app.db.RepackEntry
import app.db.ScanHistoryEntity
import app.db.VirusEntry
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import repository.RepositoryProvider

object ScanData {


    /**
     * If no manual scan time has been stored, this falls back to latestScanTime. For example, with
     * only latest_scan_time = 1000 stored, reading this property returns 1000.
     */
    @JvmStatic
    var latestManualScanTime: Long
        get() = prefs.decodeLong(M_SCAN_TIMESTAMP_KEY, latestScanTime)
        set(value) {
            prefs.encode(M_SCAN_TIMESTAMP_KEY, value)
        }

    @JvmStatic
    var latestScanTime: Long
        get() = prefs.decodeLong(LATEST_SCAN_TIME_KEY, 0L)
        set(value) {
            prefs.encode(LATEST_SCAN_TIME_KEY, value)
        }

    var latestInexactScannedCountForRestore: Int
        get() = prefs.decodeInt(M_SCANNED_COUNT_FOR_RESTORE, 0)
        set(value) {
            prefs.encode(M_SCANNED_COUNT_FOR_RESTORE, value)
        }


    /**
     * Reads true when the key has never been written.
     */
    @JvmStatic
    var isLastAutoUpdateResult: Boolean
        get() = prefs.decodeBool(LAST_UPDATE_RESULT_KEY, true)
        set(value) {
            prefs.encode(LAST_UPDATE_RESULT_KEY, value)
        }

    @JvmStatic
    fun setUpdateNeverExecuted(value: Boolean) {
        prefs.encode(IS_APP_UPDATE_NEVER_EXECUTE, value)
    }

    var scannerPriorityCount: Int
        get() = prefs.decodeInt(SCANNER_PRIORITY_COUNT, 3000)    // default is 3000
        set(value) {
            prefs.encode(SCANNER_PRIORITY_COUNT, value)
        }

    /**
     * These three fields live only in memory and are not persisted. They start again at 0 and
     * empty strings whenever the object is initialized in a new process. The AtomicInteger lets
     * several threads increment the counter without locking.
     */
    var scanCounter: AtomicInteger = AtomicInteger(0)
    var pendingPath: String = ""
    var pendingName: String = ""

    /**
     * Trust operations adjust this counter with read-modify-write steps: `virusCount += 1` decodes
     * the value, adds one and encodes the result.
     */
    @JvmStatic
    var virusCount: Int
        get() = prefs.decodeInt(VIRUS_COUNT_KEY, 0)
        set(value) {
            prefs.encode(VIRUS_COUNT_KEY, value)
        }

    @JvmStatic
    var cleanerPuaCount: Int
        get() = prefs.decodeInt(CLEANER_PUA_COUNT_KEY, 0)
        set(value) {
            prefs.encode(CLEANER_PUA_COUNT_KEY, value)
        }

    /** High privacy */
    @JvmStatic
    var highPrivacyRiskCount: Int
        get() = prefs.decodeInt(HIGH_PRIVACY_RISK_COUNT_KEY, 0)
        set(value) {
            prefs.encode(HIGH_PRIVACY_RISK_COUNT_KEY, value)
        }

    /** Medium privacy */
    @JvmStatic
    var mediumPrivacyRiskCount: Int
        get() = prefs.decodeInt(MEDIUM_PRIVACY_RISK_COUNT_KEY, 0)
        set(value) {
            prefs.encode(MEDIUM_PRIVACY_RISK_COUNT_KEY, value)
        }

    /** Low privacy */
    @JvmStatic
    var lowPrivacyRiskCount: Int
        get() = prefs.decodeInt(LOW_PRIVACY_RISK_COUNT_KEY, 0)
        set(value) {
            prefs.encode(LOW_PRIVACY_RISK_COUNT_KEY, value)
        }

    /** realtime scan issues count */
    @JvmStatic
    var realtimeIssuesCount: Int
        get() = prefs.decodeInt(RT_ISSUES_COUNT_KEY, 0)
        set(value) {
            prefs.encode(RT_ISSUES_COUNT_KEY, value)
        }

    /**
     * Returns the fixed fallback string whenever EngineManager.engine is null.
     */
    @JvmStatic
    val engineVersion: String
        get() = EngineManager.engine?.engineVersion ?: "0.000.00"

    /**
     * As with engineVersion, the literal is returned only when no engine is available.
     */
    @JvmStatic
    val patternVersion: String
        get() = EngineManager.engine?.patternVersion ?: "1.100.00"

    /**
     * Stored as a String rather than a Long. "0" is returned both when the key is absent and when
     * decodeString yields null.
     */
    @JvmStatic
    var lastPatternUpdateTime: String
        get() = prefs.decodeString(LAST_PATTERN_UPDATE_TIME_KEY, "0") ?: "0"
        set(value) {
            prefs.encode(LAST_PATTERN_UPDATE_TIME_KEY, value)
        }


    @JvmStatic
    var latestScannedCount: Int
        get() = prefs.decodeInt(SCANNED_COUNT_KEY, 0)
        set(value) {
            prefs.encode(SCANNED_COUNT_KEY, value)
        }


    /**
     * Uses the protection level in effect at the moment of reading, and is 0 whenever the app
     * privacy scan is disabled.
     */
    @JvmStatic
    val currentPrivacyCount: Int
        get() = getPrivacyCount(ScanSettings.protectionLevel)

    /** Viruses plus privacy risks; cleaner PUAs are left out unless their detection is enabled */
    @JvmStatic
    val totalIssueCount: Int
        get() = virusCount + (if (ScanSettings.isAppPrivacyScan()) currentPrivacyCount else 0) -
                (if (!ScanSettings.isPuaCleanerScan()) cleanerPuaCount else 0)

    /**
     * The counts are cumulative: each protection level includes every risk band at or above its
     * threshold. With high = 2, medium = 3 and low = 5, LOW gives 2, MEDIUM gives 5 and HIGH gives
     * 10. The when is exhaustive over the enum.
     */
    @JvmStatic
    fun getPrivacyCount(
        level: ProtectionLevel
    ): Int {
        if (!ScanSettings.isAppPrivacyScan()) {
            return 0
        }
        return when (level) {
            ProtectionLevel.LOW -> highPrivacyRiskCount
            ProtectionLevel.MEDIUM -> highPrivacyRiskCount + mediumPrivacyRiskCount
            ProtectionLevel.HIGH -> highPrivacyRiskCount + mediumPrivacyRiskCount + lowPrivacyRiskCount
        }
    }

    /**
     * Runs the database query on the caller's thread. Entries whose package (type 1) or file path
     * (type 2) is in the trust list are dropped. Entries of any other install type are kept before
     * the level filter is applied.
     */
    @JvmStatic
    fun getPrivacyList(level: ProtectionLevel): List<PrivacyEntry> {
        return if (ScanSettings.isAppPrivacyScan()) {
            val privacyEntries = RepositoryProvider.privacyRepository().getAllRecords()
            privacyEntries.filter { d ->
                val scanDbRepository = RepositoryProvider.scanTrustRepository()
                // isAppApprove is true when the entry is not trusted, so a true value keeps the
                // entry in the list.
                val isAppApprove = when (d.installType) {
                    INSTALL_TYPE_PRELOAD -> {
                        !(scanDbRepository.isPackageApproved(d.pkgName))
                    }
                    INSTALL_TYPE_SDCARD -> {
                        !(scanDbRepository.isFileApproved(d.filePath))
                    }
                    else -> true
                }

                if (!isAppApprove) {
                    return@filter false
                }

                // Uses the same cumulative rule as getPrivacyCount. MEDIUM keeps risk levels 2 and
                // 3 and drops 1, and a record with any value outside 1 to 3 is dropped at every
                // level.
                when (level) {
                    ProtectionLevel.LOW -> d.privacyRiskLevel == PRIVACY_RISK_HIGH
                    ProtectionLevel.MEDIUM -> d.privacyRiskLevel == PRIVACY_RISK_MEDIUM || d.privacyRiskLevel == PRIVACY_RISK_HIGH
                    ProtectionLevel.HIGH -> (d.privacyRiskLevel == PRIVACY_RISK_LOW
                            || d.privacyRiskLevel == PRIVACY_RISK_MEDIUM
                            || d.privacyRiskLevel == PRIVACY_RISK_HIGH)
                }
            }
        } else
            emptyList()
    }

    /**
     * The query runs in an IO child coroutine. A separate AppScope coroutine on
     * Dispatchers.Main.immediate awaits the deferred result, so cb runs once on the main thread
     * with the filtered list.
     */
    @JvmStatic
    fun getPrivacyList(level: ProtectionLevel, cb: (List<PrivacyEntry>) -> Unit) {
        AppScope.launch(Dispatchers.IO) {
            val listDeferred = async(Dispatchers.IO) {
                getPrivacyList(level)
            }
            AppScope.launch(Dispatchers.Main.immediate) {
                val list = listDeferred.await()
                cb(list)
            }
        }
    }

    /**
     * The risk level is taken from ScanSettings.protectionLevel when this is called. Changing the
     * protection level later does not change the query behind the returned LiveData.
     */
    @JvmStatic
    fun observePrivacyList(): LiveData<List<PrivacyEntry>> {
        return RepositoryProvider.privacyRepository().getRecordsByRiskLevel(ScanSettings.protectionLevel.value)
    }

    @JvmStatic
    fun addTrustByCert(pkg: String, certHash: String, forEasMsg: Int) {
        RepositoryProvider.mdmTrustRepository().insert(pkg, certHash, forEasMsg)
    }

    @JvmStatic
    fun removeTrustByCert(pkg: String, certHash: String, forEasMsg: Int) {
        RepositoryProvider.mdmTrustRepository().delete(pkg, certHash, forEasMsg)
    }

    /**
     * Queries synchronously on the calling thread each time the property is read.
     */
    @JvmStatic
    val appList: List<MdmTrustEntry>
        get() = RepositoryProvider.mdmTrustRepository().getAllItems()

    @JvmStatic
    fun observeAppList(): LiveData<List<MdmTrustEntry>> {
        return RepositoryProvider.mdmTrustRepository().getAllItemsLive()
    }

    /**
     * Returns at once, and the work runs on IO. Counters are restored only when SD-card scanning
     * is on and either every file is scanned or the path ends with "apk" (case-insensitive). A
     * null path fails the suffix check. The trust row is deleted in every case.
     */
    @JvmStatic
    fun removeTrustByFilePath(filePath: String?) {
        AppScope.launch(Dispatchers.IO) {
            val scanDbRepository = RepositoryProvider.scanTrustRepository()
            if (ScanSettings.isSdCardScan) {
                if (ScanSettings.sdCardScanOption == SdCardScanOption.ALL_FILES || filePath?.endsWith("apk", true) == true) {
                    val appItemEntity = scanDbRepository.getFileItem(filePath)
                    // When a virus-level item contains the cleaner name in its virus name, it also
                    // raises cleanerPuaCount. This lets totalIssueCount subtract it again while
                    // PUA cleaner scanning is off.
                    if (appItemEntity?.marsPrivacyRiskLevel == VIRUS ) {
                        virusCount += 1
                        if (appItemEntity?.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                            cleanerPuaCount += 1
                        }
                    } else {
                        // Only risk levels 1 to 3 change a counter. A missing item or any other
                        // level leaves every count unchanged.
                        when (appItemEntity?.marsPrivacyRiskLevel) {
                            PRIVACY_RISK_HIGH -> {
                                highPrivacyRiskCount += 1
                            }
                            PRIVACY_RISK_MEDIUM -> {
                                mediumPrivacyRiskCount += 1
                            }
                            PRIVACY_RISK_LOW -> {
                                lowPrivacyRiskCount += 1
                            }
                        }
                    }
                }
            }
             // The deletion comes after the lookup because the counter update needs the stored
             // risk level before the row is gone.
             scanDbRepository.deleteByFilePath(filePath)
        }
    }

    /**
     * Same counter restoration as removeTrustByFilePath, but looked up by package, with no SD-card
     * or file-type conditions.
     */
    @JvmStatic
    fun removeTrustByPackage(pkgName: String?) {
        AppScope.launch(Dispatchers.IO) {
            val scanDbRepository = RepositoryProvider.scanTrustRepository()
            val appItemEntity = scanDbRepository.getPackageItem(pkgName)

            if (appItemEntity?.marsPrivacyRiskLevel == VIRUS) {
                virusCount += 1
                if (appItemEntity?.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                    cleanerPuaCount += 1
                }
            } else {
                val appItemEntity = scanDbRepository.getPackageItem(pkgName)
                when (appItemEntity?.marsPrivacyRiskLevel) {
                    PRIVACY_RISK_HIGH -> {
                        highPrivacyRiskCount += 1
                    }
                    PRIVACY_RISK_MEDIUM -> {
                        mediumPrivacyRiskCount += 1
                    }
                    PRIVACY_RISK_LOW -> {
                        lowPrivacyRiskCount += 1
                    }
                }
            }
             // Runs after the counters are adjusted, whatever the stored level was.
             scanDbRepository.deleteByPkgName(pkgName)
        }
    }

    /**
     * Runs synchronously. The counter to decrement comes from the caller's level argument, not
     * from the deleted record, and a level outside 1 to 3 only deletes the record.
     */
    @JvmStatic
    fun removeTrust(pkgName: String?, level: Int) {
        RepositoryProvider.privacyRepository().deleteDataByPkgName(pkgName)
        when (level) {
            PRIVACY_RISK_HIGH -> --highPrivacyRiskCount
            PRIVACY_RISK_MEDIUM -> --mediumPrivacyRiskCount
            PRIVACY_RISK_LOW -> --lowPrivacyRiskCount
        }
    }

    /**
     * Queries on the caller's thread and drops approved entries. Result type 2 is checked with the
     * file-approval lookup, and every other type with the package-approval lookup.
     */
    @JvmStatic
    val virusList: List<VirusEntry>
        get() {
            val scanDbRepository = RepositoryProvider.scanTrustRepository()
            val virusEntries = RepositoryProvider.virusDao().getAll()

            return virusEntries.filter { d ->
                val isAppApprove = when (d.scanResultType) {
                    INSTALL_TYPE_PRELOAD -> {
                        !(scanDbRepository.isPackageApproved(d.malwarePackageName))
                    }
                    INSTALL_TYPE_SDCARD -> {
                        !(scanDbRepository.isFileApproved(d.malwarePackageName))
                    }
                    else -> {
                        !(scanDbRepository.isPackageApproved(d.malwarePackageName))
                    }
                }
                isAppApprove
            }
        }

    /**
     * Follows the same IO-then-main-thread callback pattern as getPrivacyList.
     */
    @JvmStatic
    fun getVirusList(cb: (List<VirusEntry>) -> Unit) {
        AppScope.launch(Dispatchers.IO) {
            val listDeferred = async(Dispatchers.IO) {
                virusList
            }
            AppScope.launch(Dispatchers.Main.immediate) {
                val list= listDeferred.await()
                cb(list)
            }
        }
    }

    /**
     * Clears the virus rows together with both virus counters, so the counts do not outlive the
     * records they describe.
     */
    @JvmStatic
    fun resetVirusCounts() {
        RepositoryProvider.virusDao().deleteAll()
        virusCount = 0
        cleanerPuaCount = 0
    }

    /**
     * Deletes every scan history row.
     */
    @JvmStatic
    fun clearVirusRecords() {
        RepositoryProvider.scanHistoryRepository().deleteAllData()
    }

    @JvmStatic
    fun clearRepackAppRecords() {
        RepositoryProvider.repackRepository().deleteAllData()
    }

    @JvmStatic
    fun clearTrustRepository() {
        RepositoryProvider.scanTrustRepository().deleteAllData()
    }


    /**
     * The cutoff comparison is left to deleteHistoryBeforeDate in the scan history repository.
     */
    @JvmStatic
    fun clearHistoryBefore(timestamp: Long) {
        RepositoryProvider.scanHistoryRepository().deleteHistoryBeforeDate(timestamp)
    }

    /**
     * Asynchronous on IO. It goes to ExtraDataBase directly, while clearRepackAppRecords uses the
     * repack repository.
     */
    @JvmStatic
    fun deleteRepackAppByPath(filePath: String) {
        AppScope.launch(Dispatchers.IO) {
            ExtraDataBase.getInstance().repackAppDao().deleteByFilePath(filePath)
        }
    }

    /**
     * Resets the privacy side: all privacy records plus the three risk counters.
     */
    @JvmStatic
    fun resetCounters() {
        RepositoryProvider.privacyRepository().deleteAll()
        highPrivacyRiskCount = 0
        mediumPrivacyRiskCount = 0
        lowPrivacyRiskCount = 0
    }

    /**
     * Empties the MDM certificate trust table that appList and observeAppList read.
     */
    @JvmStatic
    fun clearScanRecords() {
        RepositoryProvider.mdmTrustRepository().deleteAllData()
    }

    /**
     * Synchronous. It stops at the first virus row whose package matches, deletes all rows for
     * that package and decrements the counters once. Each return is non-local, so it exits the
     * whole function out of both forEach and run. If pkg is null and a row with a null package
     * matches, the function returns before deleting anything.
     */
    @JvmStatic
    fun removeVirusByPackage(pkg: String?){
        run {
            val list = RepositoryProvider.virusDao().getAll()
            list.forEach {
                if (it.malwarePackageName == pkg) {
                    RepositoryProvider.virusDao().deleteByPackageName(pkg ?: return)
                    virusCount--
                    if (it.malwareInfo?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                        cleanerPuaCount--
                    }
                    return
                }
            }
        }
    }

    /**
     * Reads every repack row synchronously from ExtraDataBase.
     */
    @JvmStatic
    val repackApps: List<RepackEntry>
        get() = ExtraDataBase.getInstance().repackAppDao().getAll()

    /**
     * Logs the list size on the main thread before invoking cb. The safe call reports 0 for a null
     * list.
     */
    @JvmStatic
    fun getRepackApps(cb: (List<RepackEntry>) -> Unit) {
        AppScope.launch(Dispatchers.IO) {
            val listDeferred = async(Dispatchers.IO) {
                repackApps
            }
            AppScope.launch(Dispatchers.Main.immediate) {
                val list = listDeferred.await()
                Log.debug("Repack-DB", "query list size: ${list?.size ?: 0}")
                cb(list)
            }
        }
    }

    @JvmStatic
    fun observeAppsOfType(type: Int): LiveData<List<ScanHistoryEntity>> {
        return RepositoryProvider.scanHistoryRepository().observeHistory(type)
    }


    /**
     * Loads all trusted items on IO and passes them to cb on the main thread.
     */
    @JvmStatic
    fun getTrustList(cb: (List<PrivacyApprovedEntity>) -> Unit) {
        AppScope.launch(Dispatchers.IO) {
            val listDeferred = async(Dispatchers.IO) {
                RepositoryProvider.scanTrustRepository().getAllItems()
            }
            AppScope.launch(Dispatchers.Main.immediate) {
                val list = listDeferred.await()
                cb(list)
            }
        }
    }

    @JvmStatic
    fun observeTrustList(): LiveData<List<PrivacyApprovedEntity>> {
        return RepositoryProvider.scanTrustRepository().getAllItemsLive()
    }

    /**
     * Reports true if either the package or the file path is approved. Null arguments are passed
     * through to the repository unchanged, and cb is dispatched on Dispatchers.Main.
     */
    @JvmStatic
    fun isInTrust(pkg: String?, filePath: String?, cb: (Boolean) -> Unit) {
        val trustRepo = RepositoryProvider.scanTrustRepository()
        AppScope.launch(Dispatchers.IO) {
            val appTrust = trustRepo.isPackageApproved(pkg)
            val fileTrust = trustRepo.isFileApproved(filePath)
            AppScope.launch(Dispatchers.Main) {
                cb(appTrust || fileTrust)
            }
        }
    }


    /**
     * The reverse of removeTrustByPackage: it inserts the trusted app row, then subtracts the item
     * from the counters. For example, with isVirus = true and a virus name containing the cleaner
     * string, both virusCount and cleanerPuaCount drop by 1. A result outside 1 to 3 adjusts
     * nothing. Runs on the caller's thread.
     */
    @JvmStatic
    fun updateRecordWithDetails(isVirus: Boolean,file: String?, appName: String?, version: Int?, sha256: String?,
                                sha1: String?, dexHash: String?, result: Int?, virusGuid: String?, virusName: String?) {
        RepositoryProvider.scanTrustRepository().insertAppItem(file, appName, version, sha256,
            sha1, dexHash, result, virusGuid, virusName)
        if (isVirus) {
            virusCount--
            if (virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                cleanerPuaCount--
            }
        } else {
            when (result) {
                PRIVACY_RISK_HIGH -> {
                    highPrivacyRiskCount--
                }
                PRIVACY_RISK_MEDIUM -> {
                    mediumPrivacyRiskCount--
                }
                PRIVACY_RISK_LOW -> {
                    lowPrivacyRiskCount--
                }
            }
        }
    }

    /**
     * Mirrors updateRecordWithDetails for a file entry. Unlike there, result is non-null here.
     */
    @JvmStatic
    fun updateRecordWithPath(isVirus: Boolean, path: String?, pkgName: String?, filePath: String,
                             hash: String?, result: Int, virusGuid: String?, virusName: String?){
        RepositoryProvider.scanTrustRepository().insertFileItem(path, pkgName, filePath,
            hash, result, virusGuid, virusName)
        if (isVirus) {
            virusCount--
            if (virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                cleanerPuaCount--
            }
        } else {
            when (result) {
                PRIVACY_RISK_HIGH -> {
                    highPrivacyRiskCount--
                }
                PRIVACY_RISK_MEDIUM -> {
                    mediumPrivacyRiskCount--
                }
                PRIVACY_RISK_LOW -> {
                    lowPrivacyRiskCount--
                }
            }
        }
    }

    /**
     * Opened when the object is first initialized, and `!!` throws if MMKV returns null. MMKV
     * therefore has to be initialized before anything touches ScanData.
     */
    val prefs: MMKV = MMKV.mmkvWithID("scan_kv_data")!!

    // ---- KV Keys ----
    private const val LATEST_SCAN_TIME_KEY = "latest_scan_time"
    /**
     * Renaming any key leaves the values already stored under the old name unreachable, so their
     * getters fall back to defaults.
     */
    private const val VIRUS_COUNT_KEY = "virus_count"
    private const val CLEANER_PUA_COUNT_KEY = "cleaner_pua_count"
    private const val HIGH_PRIVACY_RISK_COUNT_KEY = "high_privacy_risk_count"
    private const val MEDIUM_PRIVACY_RISK_COUNT_KEY = "medium_privacy_risk_count"
    private const val LOW_PRIVACY_RISK_COUNT_KEY = "low_privacy_risk_count"
    private const val M_SCAN_TIMESTAMP_KEY = "latest_manual_scan_time"
    private const val RT_ISSUES_COUNT_KEY = "realtime_issues_count"
    private const val IS_APP_UPDATE_NEVER_EXECUTE = "is_update_never_executed"
    private const val LAST_UPDATE_RESULT_KEY = "last_auto_update_result"
    private const val LAST_PATTERN_UPDATE_TIME_KEY = "last_pattern_update_time"
    private const val M_SCANNED_COUNT_FOR_RESTORE = "latest_inexact_m_scanned_count_for_restore"
    private const val SCANNER_PRIORITY_COUNT = "scanner_priority_count"
    private const val SCANNED_COUNT_KEY = "latest_scanned_count"

    // Install / scan result types: 1 is checked by package name, 2 by file path
    private const val INSTALL_TYPE_PRELOAD = 1
    private const val INSTALL_TYPE_SDCARD = 2

    // Privacy risk levels
    private const val PRIVACY_RISK_LOW = 1
    /**
     * A higher number means a higher risk. getPrivacyCount and getPrivacyList rely on that order
     * when they widen from LOW to HIGH protection.
     */
    private const val PRIVACY_RISK_MEDIUM = 2
    private const val PRIVACY_RISK_HIGH = 3

    // Risk level stored for a trusted item that was detected as a virus
    private const val VIRUS = -120
}
