/*
 * Declares the scan-side contract used by the app: counters and state queries, control of a scan
 * run (start, refresh, stop, cancel, reset), and access to stored records. Some reads return
 * LiveData so callers can observe changes, while others deliver lists through a nullable Callback
 * whose second type argument is kotlin.Unit; checkLicense likewise reports its Boolean outcome
 * through the callback instead of a return value. The mutating methods add, remove or update
 * entries such as file records, URL rules, exclusions, ignored threats and whitelist entries,
 * keyed by id, path or timestamp, and clearHistoryBefore removes history older than a given time.
 */
package app.scan.api

import androidx.lifecycle.LiveData
import app.db.MdmTrustEntry
import app.db.PrivacyApprovedEntity
import app.db.PrivacyEntry
import app.db.RepackEntry
import app.db.ScanHistoryEntity
import app.db.VirusEntry
import kotlin.Unit
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import functions.Callback

interface ScanApi {
    fun getRiskCount(): Int
    fun getScanState(): Int
    fun getLastScanTime(): Long
    fun checkLicense(email: String, code: String, callback: Callback<Boolean, Unit>?)
    fun getFileCount(): Int
    fun observeFilesByType(type: Int): LiveData<List<ScanHistoryEntity>>
    fun getWhitelist(): List<MdmTrustEntry>
    fun observeScanHistory(): LiveData<List<MdmTrustEntry>>
    fun startScan()
    fun refreshScan()
    fun stopScan()
    fun cancelScan()
    fun clearHistoryBefore(timestamp: Long)
    fun getThreatCount(): Int
    fun getScanProgress(): Int
    fun observeThreats(): LiveData<List<PrivacyEntry>>
    fun getUpdateCount(): Int
    fun loadFiles(callback: Callback<List<PrivacyApprovedEntity>, Unit>?)
    fun addFileEntry(path: String, name: String, size: Int?, md5: String, sourcePath: String, recommendedAction: String, fileType: Int?)
    fun setUpdateTime(timestamp: Long)
    fun addUrlRule(hostname: String, category: String, matchType: String, source: String, priority: Int)
    fun clearCache()
    fun observeSdCardFiles(): LiveData<List<PrivacyApprovedEntity>>
    fun getScanCount(): Int
    fun updateStatus(ruleId: String, status: Int)
    fun deleteFile(filePath: String)
    fun loadIgnoreList(callback: Callback<List<VirusEntry>, Unit>?)
    fun loadHistory(callback: Callback<List<RepackEntry>, Unit>?)
    fun loadThreatsByLevel(level: ProtectionLevel?, callback: Callback<List<PrivacyEntry>, Unit>?)
    fun ignoreThreat(scanItemId: String)
    fun restoreFile(cachePath: String)
    fun addExclusion(scanItemId: String, originalPath: String, threatName: Int)
    fun removeWhitelistEntry(entryId: String)
    fun resetScanState()
    fun addWhitelistEntry(filePath: String, packageName: String, version: Int)
}
