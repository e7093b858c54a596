/*
 * Declares the hooks that scan code calls to report manual and realtime scan progress, pattern
 * update start and result, found threats, privacy issues, vulnerabilities and fakes, and the
 * removal of flagged apps. It also asks for notification data. The interface carries no state;
 * each implementation decides what the calls do.
 */
package app.scan3

import android.app.Notification
import android.content.Context

import app.scan2.AppPrivacyInfo

import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode

interface ScanCallback {
    fun onVirusAppRemoved(pkgName: String)
    fun onManualScanStart()
    fun onValidAutoScanAvailableByPatternUpdateSuccess()
    fun migrate()
    fun onFirstAutoPatternUpdateSuccess()
    fun onRepackAppRemoved(pkgName: String)
    fun getManualScanNotificationId(): Int
    fun onManualScanComplete(result: Int)
    fun onVulnerabilityByRealtimeScan(info: AppPrivacyInfo)
    fun onNoIssueByRealtimeScan(info: AppPrivacyInfo)
    /**
     * info is nullable, so implementations must handle a call that has no target.
     */
    fun onTargetScanned(info: AppPrivacyInfo?, isManualScan: Boolean)
    fun onUpdatePatternStart(isBackgroundUpdate: Boolean, trust: Boolean)
    /**
     * Unlike the other realtime reports, this one returns a Boolean to its caller.
     */
    fun onPrivacyFoundByRealtimeScan(info: AppPrivacyInfo, privacyInfoType: Int, isFirstDetectedPrivacy: Boolean, historyId: String?): Boolean
    fun onUpdatePatternResult(isUpdateResourceNeeded: Boolean, isUpdatePatternNeeded: Boolean, code: ScanPatternUpdateCode, trust: Boolean)
    fun onVulAppRemoved(pkgName: String)
    fun onThreatFoundByRealtimeScan(info: AppPrivacyInfo, isMalwareApp: Boolean, threatType: String, historyId: String?)
    fun onFakeTargetFoundByRealtimeScan(info: AppPrivacyInfo, targetPackage: String?)
    /**
     * May return null, so callers must be able to run without a notification.
     */
    fun getManualScanNotification(context: Context): Notification?
    fun onRepackByRealtimeScan(info: AppPrivacyInfo)
    fun onPrivacyAppRemoved(pkgName: String)
    fun getPatternUpdateCodeDesc(code: ScanPatternUpdateCode): String
}
