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

/**
 * Stateless adapter: every call forwards to ScanData, so all scan state and persistence live there
 * and this object holds nothing of its own.
 */
object ScanFacade : ScanApi {

    override fun removeFile(filePath: String) {
        ScanData.removeTrustByFilePath(filePath)
    }

    override fun getErrorCount(): Int = ScanData.latestScannedCount

    override fun stopScan() {
        ScanData.stopScan()
    }

    override fun pauseScan() {
        ScanData.pauseScan()
    }

    override fun removeCertTrust(pkg: String, certHash: String, flags: Int) {
        ScanData.removeTrustByCert(pkg, certHash, flags)
    }

    override fun startScan() {
        ScanData.startScan()
    }

    override fun markCertTrusted(pkg: String, certHash: String, flags: Int) {
        ScanData.markCertTrusted(pkg, certHash, flags)
    }

    override fun deleteRecord(recordId: Long) {
        ScanData.clearRepackAppsBefore(recordId)
    }

    override fun reloadEngine() {
        ScanData.reloadEngine()
    }

    /**
     * Returns live data that emits again whenever the matching records change, so observers need
     * no polling.
     */
    override fun getResultsByType(type: Int): LiveData<MutableList<ScanHistoryEntity>> = ScanData.observeAppsOfType(type)

    override fun clearScanData() {
        ScanData.clearVirusRecords()
    }

    override fun getScanProgress(): Int = ScanData.scanProgress

    /**
     * The callback is handed straight to ScanData, which decides when and on which thread the list
     * arrives.
     */
    override fun fetchIgnoredList(cb: (MutableList<out PrivacyApprovedEntity>) -> Unit) {
        ScanData.requestTrustList(cb)
    }

    override fun getWhitelistLive(): LiveData<MutableList<PrivacyApprovedEntity>> = ScanData.observeTrustList()

    override fun getFileCount(): Int = ScanData.fileCount

    override fun getQueueSize(): Int = ScanData.scanningQueueSize

    override fun fetchHistory(cb: (MutableList<RepackEntry>) -> Unit) {
        ScanData.requestRepackApps(cb)
    }

    override fun resumeScan() {
        ScanData.resumeScan()
    }

    override fun getThreatCount(): Int = ScanData.threatCount

    override fun fetchThreats(cb: (MutableList<VirusEntry>) -> Unit) {
        ScanData.requestVirusList(cb)
    }

    override fun getScanDuration(): Long = ScanData.getScanDuration()

    override fun setLastScanTime(timestamp: Long) {
        ScanData.setLatestScanTime(timestamp)
    }

    /**
     * All parameters are nullable and are passed on unchecked, so ScanData receives nulls as they
     * are.
     */
    override fun reportThreatDetail(
        filePath: String?,
        path: String?,
        riskType: Int?,
        certHash: String?,
        reserved: String?,
        virusName: String?,
        severity: Int?,
    ) {
        // The leading false and the two trailing nulls are fixed here, so callers of this method
        // can never set them.
        ScanData.updateRecordWithDetails(false, filePath, path, riskType, certHash, reserved, virusName, severity, null, null)
    }

    override fun getSkipCount(): Int = ScanData.skipCount

    override fun unignorePackage(pkg: String) {
        ScanData.removeVirusByPackage(pkg)
    }

    /**
     * Only filePath is non-null, and privacy is passed through as given.
     */
    override fun reportThreat(
        path: String?,
        packageName: String?,
        filePath: String,
        level: String?,
        privacy: Int,
    ) {
        // The leading false and the two trailing nulls are fixed here, as in reportThreatDetail.
        ScanData.updateRecordWithPath(false, path, packageName, filePath, level, privacy, null, null)
    }

    /**
     * Can return null, so callers must handle that case; use getThreatListLive to observe changes
     * instead.
     */
    override fun getThreatList(): MutableList<MdmTrustEntry>? = ScanData.threats

    override fun getScanResults(): LiveData<MutableList<PrivacyEntry>> = ScanData.observePrivacyList()

    override fun scanByLevel(level: ProtectionLevel, cb: (MutableList<PrivacyEntry>) -> Unit) {
        ScanData.scanPrivacy(level, cb)
    }

    override fun getScanCount(): Int = ScanData.scannedCount

    override fun scanPackageFile(
        pkgName: String,
        filePath: String,
        cb: (Boolean) -> Unit,
    ) {
        ScanData.scanPackageFile(pkgName, filePath, cb)
    }

    override fun ignorePackage(pkg: String) {
        ScanData.deleteRepackAppByPath(pkg)
    }

    override fun setScanPath(path: String?) {
        ScanData.removeTrustByPackage(path)
    }

    override fun setPackageStatus(pkg: String, action: Int) {
        ScanData.removeTrust(pkg, action)
    }

    override fun getThreatListLive(): LiveData<MutableList<MdmTrustEntry>> = ScanData.observeThreats()
}
