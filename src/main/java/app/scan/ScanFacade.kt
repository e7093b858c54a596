/*
 * Implements ScanApi by forwarding each call to the ScanData singleton. Reads come in three forms:
 * plain getters, LiveData streams for observers, or callback loads in which a lambda adapts
 * ScanData's result to the optional Callback. Each mutating method maps to one ScanData update,
 * removal or reset. setUpdateTime writes latestScanTime, the same value getLastScanTime reads.
 */
package app.scan

import androidx.lifecycle.LiveData
import app.db.MdmTrustEntry
import app.db.PrivacyApprovedEntity
import app.db.PrivacyEntry
import app.db.RepackEntry
import app.db.ScanHistoryEntity
import app.db.VirusEntry
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.internal.ScanData
import app.scan.api.ScanApi
import functions.Callback

object ScanFacade : ScanApi {

    override fun getRiskCount(): Int = ScanData.totalIssueCount

    override fun getScanState(): Int = ScanData.realtimeIssuesCount

    override fun getLastScanTime(): Long = ScanData.latestScanTime

    override fun checkLicense(email: String, code: String, callback: Callback<Boolean, Unit>?) {
        // ScanData answers through its own lambda, and callback?.invoke forwards the Boolean only
        // when a callback was given; with a null callback the check still runs and its result is
        // dropped.
        ScanData.isInTrust(email, code) { callback?.invoke(it) }
    }

    override fun getFileCount(): Int = ScanData.currentPrivacyCount

    /**
     * The returned LiveData is owned by ScanData; observers see updates only as ScanData posts
     * them for this type.
     */
    override fun observeFilesByType(type: Int): LiveData<List<ScanHistoryEntity>> = ScanData.observeAppsOfType(type)

    /**
     * Read once at call time from ScanData.appList, whereas observeScanHistory returns
     * ScanData.observeAppList for continuous updates.
     */
    override fun getWhitelist(): List<MdmTrustEntry> = ScanData.appList

    override fun observeScanHistory(): LiveData<List<MdmTrustEntry>> = ScanData.observeAppList()

    override fun startScan() {
        ScanData.clearRepackAppRecords()
    }

    override fun refreshScan() {
        ScanData.clearVirusRecords()
    }

    override fun stopScan() {
        ScanData.clearTrustRepository()
    }

    override fun cancelScan() {
        ScanData.resetVirusCounts()
    }

    override fun clearHistoryBefore(timestamp: Long) {
        ScanData.clearHistoryBefore(timestamp)
    }

    override fun getThreatCount(): Int = ScanData.virusCount

    override fun getScanProgress(): Int = ScanData.latestInexactScannedCountForRestore

    override fun observeThreats(): LiveData<List<PrivacyEntry>> = ScanData.observePrivacyList()

    override fun getUpdateCount(): Int = ScanData.cleanerPuaCount

    override fun loadFiles(callback: Callback<List<PrivacyApprovedEntity>, Unit>?) {
        // Same adapter as checkLicense: the trust list reaches callback only if one was supplied.
        ScanData.getTrustList { callback?.invoke(it) }
    }

    /**
     * All parameters are passed on unchecked, so ScanData receives nulls as they are.
     */
    override fun addFileEntry(path: String, name: String, size: Int?, md5: String, sourcePath: String, recommendedAction: String, fileType: Int?) {
        // The first argument is fixed to false and the last two to null; only the seven middle
        // values come from the caller.
        ScanData.updateRecordWithDetails(false, path, name, size, md5, sourcePath, recommendedAction, fileType, null, null)
    }

    override fun setUpdateTime(timestamp: Long) {
        // Overwrites the value getLastScanTime returns, with no check that timestamp is later than
        // the stored one.
        ScanData.latestScanTime = timestamp
    }

    override fun addUrlRule(hostname: String, category: String, matchType: String, source: String, priority: Int) {
        // The leading false and the two trailing nulls are fixed here, as in addFileEntry.
        ScanData.updateRecordWithPath(false, hostname, category, matchType, source, priority, null, null)
    }

    override fun clearCache() {
        ScanData.clearScanRecords()
    }

    override fun observeSdCardFiles(): LiveData<List<PrivacyApprovedEntity>> = ScanData.observeTrustList()

    override fun getScanCount(): Int = ScanData.latestScannedCount

    override fun updateStatus(ruleId: String, status: Int) {
        ScanData.removeTrust(ruleId, status)
    }

    override fun deleteFile(filePath: String) {
        ScanData.deleteRepackAppByPath(filePath)
    }

    override fun loadIgnoreList(callback: Callback<List<VirusEntry>, Unit>?) {
        ScanData.getVirusList { callback?.invoke(it) }
    }

    override fun loadHistory(callback: Callback<List<RepackEntry>, Unit>?) {
        ScanData.getRepackApps { callback?.invoke(it) }
    }

    override fun loadThreatsByLevel(level: ProtectionLevel?, callback: Callback<List<PrivacyEntry>, Unit>?) {
        // A null level falls back to the level stored in the internal ScanSettings. That name is
        // fully qualified because this package's own ScanSettings object would otherwise be found
        // first. So loadThreatsByLevel(null, cb) lists threats for the saved level.
        ScanData.getPrivacyList(level ?: com.pelsavio.tmmssuite.scan.internal.ScanSettings.protectionLevel) { callback?.invoke(it) }
    }

    override fun ignoreThreat(scanItemId: String) {
        ScanData.removeVirusByPackage(scanItemId)
    }

    override fun restoreFile(cachePath: String) {
        ScanData.removeTrustByFilePath(cachePath)
    }

    override fun addExclusion(scanItemId: String, originalPath: String, threatName: Int) {
        ScanData.removeTrustByCert(scanItemId, originalPath, threatName)
    }

    override fun removeWhitelistEntry(entryId: String) {
        ScanData.removeTrustByPackage(entryId)
    }

    override fun resetScanState() {
        ScanData.resetCounters()
    }

    override fun addWhitelistEntry(filePath: String, packageName: String, version: Int) {
        ScanData.addTrustByCert(filePath, packageName, version)
    }
}
