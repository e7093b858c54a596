package app.scan3

import android.app.Notification
import android.content.Context

import app.scan2.AppPrivacyInfo

import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode

/**
 * Covers scan control, progress, listener bookkeeping, notifications and pattern update results.
 */
interface ScanCallback {
    fun setScanTarget(path: String)
    fun startScan()
    fun resumeScan()
    fun pauseScan()
    fun cancelScan()
    /**
     * message may be null.
     */
    fun setStatusMessage(message: String?)
    fun getProgress(): Int
    fun setProgress(progress: Int)
    fun addListener(listener: AppPrivacyInfo)
    fun removeListener(listener: AppPrivacyInfo)
    fun setListenerActive(listener: AppPrivacyInfo, isActive: Boolean)
    fun setNotificationVisible(visible: Boolean, force: Boolean)
    /**
     * The result is a Boolean, unlike the other event methods, which return nothing.
     */
    fun onScanResult(listener: AppPrivacyInfo, result: Int, isTrojan: Boolean, name: String): Boolean
    fun onPatternUpdate(success: Boolean, needRestart: Boolean, code: ScanPatternUpdateCode, silent: Boolean)
    fun notifyStatus(message: String?)
    /**
     * listener is nullable here, unlike every other listener parameter in this interface.
     */
    fun notifyUpdateFinished(listener: AppPrivacyInfo?, success: Boolean, packageName: String, message: String?)
    fun notifyListenerError(listener: AppPrivacyInfo, packageName: String)
    fun createNotification(context: Context): Notification
    fun clearListener(listener: AppPrivacyInfo)
    fun setUpdateSource(name: String)
    fun getUpdateMessage(code: ScanPatternUpdateCode): String?
}
