/*
 * Receives scan-engine callbacks and turns them into app-side effects: EventBus events, analytics
 * bundles, policy records, scan-history entries and realtime alerts. A manual scan runs through
 * onManualScanStart, then onTargetScanned calls, then onManualScanComplete. The start time shared
 * by the first and last of these lives in the companion object, so every instance reads and resets
 * the same value. Each target is classified in order as virus, repacked or privacy risk, each step
 * gated by its policy switch and recorded through AppSettings.sPolicyConfig. Realtime detections
 * schedule an alert on the main dispatcher, and pattern-update callbacks post completion events
 * and can start a scan.
 */
package com.pelsavio.entsecurity.common.scanner

import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.R
import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode
import com.pelsavio.unified.event.BaseEvent
import com.pelsavio.unified.helpers.FirebaseTracker
import com.pelsavio.unified.helpers.PreferenceStore
import com.pelsavio.unified.helpers.TimeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.about.AppInfo
import app.launch.VirusTypeCache
import app.zenderen.AndroidUtils
import app.zenderen.GlobalState
import app.zenderen.PackageUtil
import app.storage.ScanFeatureManager

import event.model.AppScanEvent

import scope.AppScope
import app.scan2.AppPrivacyInfo
import app.scan2.ThreatClassifier

import app.scan3.ScanCallback

import agent.core.AppSettings

import com.pelsavio.entsecurity.common.db.ScanOperationRepository
import com.pelsavio.entsecurity.common.ui.security.RealtimeAlert

/**
 * Holds the application Context only for the installer lookup in onTargetScanned. Strings and
 * alerts use AppInfo.appContext or GlobalState.context instead.
 */
class ScanCallbackImpl(private val appContext: Context) : ScanCallback {

    private val tag = "ScanCallbackImpl"

    companion object {
        /**
         * Time from TimeUtils.now() when a manual scan started, and 0 when no timing is in
         * progress.
         */
        private var scanStartTime = 0L
    }

    override fun onManualScanStart() {
        Log.warn(tag, "onManualScanStart")
        scanStartTime = TimeUtils.now()
        org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_SCAN_STARTED))
    }

    override fun onManualScanComplete(result: Int) {
        Log.error(tag, "onManualScanComplete")
        org.greenrobot.eventbus.EventBus.getDefault().post(AppScanEvent(BaseEvent.EventType.ACTION_APP_SCAN_COMPLETED))
        val time2 = TimeUtils.now()
        // The analytics bundle is sent only when a start time was recorded and the clock has not
        // moved backwards. Otherwise the scan completes without a timing report.
        if (scanStartTime != 0L && time2 >= scanStartTime) {
            val timeSpentOnScan = (time2 - scanStartTime) / 1000.0f
            val bundle = Bundle()
            val scannedCount = ScanManager.getScanConfig().getScanCount()
            bundle.putInt("scannedCount", scannedCount)
            bundle.putFloat("timeTotal", timeSpentOnScan)
            // Average seconds per scanned item: 12 items in 6.0 s gives 0.5. A zero count falls
            // back to the total so nothing is divided by zero.
            val timeAvg = if (scannedCount > 0) timeSpentOnScan / scannedCount else timeSpentOnScan
            bundle.putFloat("timeAvg", timeAvg)
            bundle.putInt("virusCount", ScanManager.getScanConfig().getThreatCount())
            bundle.putInt("privacyCount", ScanManager.getScanConfig().getFileCount())
            FirebaseTracker.logActionWithBundle(FirebaseTracker.Action.EV_Scan_Result,bundle)
        }
        // Cleared so that a completion with no matching start, or a repeated completion, reports
        // no stale duration.
        scanStartTime = 0L

        // Counts only findings whose scan type the policy enables. For example, 2 threats and 1
        // privacy file with both scans on gives 3, while with only virus scan on it gives 2.
        var virusForbiddenPrivCount = 0
        if (AppSettings.sPolicyConfig.isVirusScanEnabled()) {
            virusForbiddenPrivCount += ScanManager.getScanConfig().getThreatCount()
        }
        if (AppSettings.sPolicyConfig.isPrivacyScanEnabled()) {
            virusForbiddenPrivCount += ScanManager.getScanConfig().getFileCount()
        }
        // Exactly one finding selects the singular resource. Zero and anything above one use the
        // plural form.
        val scanResultDesc = AppInfo.appContext.getString(
            if (virusForbiddenPrivCount == 1) R.string.security_to_fix else R.string.security_to_fix_plural,
            virusForbiddenPrivCount
        )
        // The summary entry reads the current progress and type, so it must be written before they
        // are reset at the end of this method. A null repository skips the entry.
        val operationRepository = ScanOperationRepository.getRepository()
        operationRepository?.addEntry(
            ScanManager.getScanProgress(),
            ScanManager.getScanType(),
            scanResultDesc
        )
        // Blocks the calling thread for 500 ms before the first-scan flag and the progress and
        // type are reset.
        AndroidUtils.sleep(500)
        Log.error(tag, "onManualScanComplete, reset scan operation type and status")
        if (PreferenceStore.isSecurityFragFirstScan()) {
            PreferenceStore.setSecurityFragFirstScan(false)
        }
        // Progress and type return to 0 only after the summary entry has captured their values.
        ScanManager.setScanProgress(0)
        ScanManager.setScanType(0)
    }

    /**
     * Handles one scanned target: logs it, logs the installer of internal packages, posts an
     * AppScanEvent, records at most one finding, and for manual scans appends a per-target history
     * row. A null info does nothing.
     */
    override fun onTargetScanned(info: AppPrivacyInfo?, isManualScan: Boolean) {
        info?.let {
            Log.debug(tag, "onTargetScanned: $it")
            // This block only logs. The risk-level branch writes the same text for levels 1 to 3
            // and nothing for any other level.
            if (it.isVirus || ScanManager.isSuspicious(it))
                Log.debug(tag, "onTargetScanned: $it, ${it.behavior}")
            else if (it.marsResult != null) {
                val report = it.marsResult

                when (report.privacyRiskLevel) {
                    1 -> Log.debug(tag, "onTargetScanned: $it, ${it.behavior}")
                    2 -> Log.debug(tag, "onTargetScanned: $it, ${it.behavior}")
                    3 -> Log.debug(tag, "onTargetScanned: $it, ${it.behavior}")
                }
            }
            // External files have no installed package to query, so the installer lookup runs only
            // for internal apps with a non-empty package name.
            if (!it.isExternal && !TextUtils.isEmpty(it.pkgName)) {
                val installer = PackageUtil.getInstallerPackage(appContext, it.pkgName)
                if (installer == "com.google.android.packageinstaller") {
                    Log.warn(tag, "${it.pkgName} installed by $installer")
                } else
                    Log.debug(tag, "${it.pkgName} installed by $installer")
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(AppScanEvent(it, isManualScan))
            // Default history message when no record branch below replaces it. A privacy finding
            // keeps this text.
            var msg = AppInfo.appContext.getString(R.string.no_issues_found)

            // The branches are exclusive and checked in order. A flagged target with virus scan on
            // is recorded as a virus even if it is also suspicious, and the repack branch is
            // reached only otherwise.
            if (AppSettings.sPolicyConfig.isVirusScanEnabled() && ScanManager.isFlagged(it)) {
                val virusType = ThreatClassifier.getNameOf(it.virusName)
                // Major and minor types are synced with VirusTypeCache per virus name. An empty
                // field is filled from the cache, and a present value overwrites the cache.
                if (it.virusMajorType.isNullOrEmpty()) it.virusMajorType = VirusTypeCache.getMajorType(virusType)
                else VirusTypeCache.setMajorType(virusType, it.virusMajorType)
                if (it.virusMinorType.isNullOrEmpty()) it.virusMinorType = VirusTypeCache.getMinorType(virusType)
                else VirusTypeCache.setMinorType(virusType, it.virusMinorType)
                // Comma-joined name, major type and minor type, with a missing type written as an
                // empty string, so an unknown pair leaves two trailing commas.
                msg = "$virusType,${it.virusMajorType ?: ""},${it.virusMinorType ?: ""}"

                AppSettings.sPolicyConfig.addVirusRecord(
                    it.pkgName,
                    it.filePath,
                    msg,
                    ScanManager.isSuspicious(it),
                    isManualScan
                )
            } else if (AppSettings.sPolicyConfig
                    .isRepackScanEnabled() && ScanManager.isSuspicious(it)) {
                msg = AppInfo.appContext.getString(R.string.repacked)
                AppSettings.sPolicyConfig.addRepackRecord(
                    it.pkgName,
                    it.filePath,
                    isManualScan
                )
            } else if (AppSettings.sPolicyConfig.isPrivacyScanEnabled() && ScanManager.getAppRiskLevel(it) >= ScanManager.getScanSettings().getProtectionLevel()!!.value) {
                // Reached when the app risk level is at or above the configured protection level.
                // A protection level must be set, since the !! throws when it is null.
                AppSettings.sPolicyConfig.addPrivacyRecord(
                    it.pkgName,
                    it.filePath,
                    it.marsResult.privacyRiskLevel,
                    it.marsResult.leakBitmap,
                    isManualScan
                )
            }
            // Each manually scanned target adds its own row. The first value is -1 when the target
            // needs attention and 0 otherwise, the second is 1, and the description is "name:
            // message", where external files are named by their path.
            if (isManualScan) {
                val name = if (it.isExternal) it.filePath else it.appName
                ScanOperationRepository.getRepository()?.addEntry(
                    if (ScanManager.needsAttention(it)) -1 else 0, 1,
                    "$name: $msg"
                )
            }
        }

    }

    override fun onVirusAppRemoved(pkgName: String) {
        Log.debug(tag, "onVirusAppRemoved: $pkgName")
    }

    override fun onRepackAppRemoved(pkgName: String) {
        Log.info(tag, "onRepackAppRemoved: $pkgName")
    }

    override fun onValidAutoScanAvailableByPatternUpdateSuccess() {
        Log.warn(tag, "onValidAutoScanAvailableByPatternUpdateSuccess")
        // Starts a scan only when none is running and either at least five minutes (300000 ms)
        // have passed since the last scan or a scan is marked pending. For example, a last scan
        // two minutes ago with nothing pending is skipped.
        if (!ScanManager.isScanRunning() && ((TimeUtils.now() - ScanManager.getScanConfig().getLastScanTime()) >= 5 * 60 * 1000L || ScanFeatureManager.getInstance().isScanPending())) {
            Log.warn(tag, "start scan after pattern updated...")
            ScanManager.startScan("pattern updated")
        }
    }

    override fun onVulnerabilityByRealtimeScan(info: AppPrivacyInfo) {
        Log.debug("realtime:${info.appName} isVul")
        Log.debug(tag, "onVulnerabilityByRealtimeScan: $info")
    }

    override fun onVulAppRemoved(pkgName: String) {
        Log.info(tag, "onVulAppRemoved: $pkgName")
    }

    /**
     * Returns true only when an alert is scheduled, which needs privacy scan enabled and a
     * privacyInfoType of 3 or more. A null GlobalState.context returns false without alerting.
     */
    override fun onPrivacyFoundByRealtimeScan(
        info: AppPrivacyInfo,
        privacyInfoType: Int,
        isFirstDetectedPrivacy: Boolean,
        historyId: String?
    ): Boolean {
        Log.debug(tag, "onPrivacyFoundByRealtimeScan: $info")
        val context = GlobalState.context ?: return false
        if (AppSettings.sPolicyConfig.isPrivacyScanEnabled() && privacyInfoType >= 3) {
            // The IO coroutine only launches a second coroutine on Main.immediate, where the alert
            // is shown, so this method returns true before the alert appears.
            AppScope.getInstance().launch(Dispatchers.IO) {
                AppScope.getInstance().launch((Dispatchers.Main.immediate)) {
                    val name = if (info.isExternal) info.filePath else info.appName
                    // The alert target falls back to the file path when there is no package name.
                    val target = if (info.pkgName.isNullOrEmpty()) info.filePath else info.pkgName
                    RealtimeAlert.showAlert(
                        context,
                        info.virusName,
                        name,
                        target,
                        true,
                        historyId
                    )
                }
            }
            return true
        }

        return false
    }

    /**
     * Uses the same alert path as the privacy callback but is gated by the virus policy and passes
     * false instead of true as the fifth showAlert argument. A missing context skips the alert.
     */
    override fun onThreatFoundByRealtimeScan(
        info: AppPrivacyInfo,
        isMalwareApp: Boolean,
        threatType: String,
        historyId: String?
    ) {
        Log.debug(tag, "onThreatFoundByRealtimeScan: $info")
        val context = GlobalState.context ?: return
        if (AppSettings.sPolicyConfig.isVirusScanEnabled()) {
            AppScope.getInstance().launch(Dispatchers.IO) {
                AppScope.getInstance().launch((Dispatchers.Main.immediate)) {
                    val name = if (info.isExternal) info.filePath else info.appName
                    val target = if (info.pkgName.isNullOrEmpty()) info.filePath else info.pkgName
                    RealtimeAlert.showAlert(
                        context,
                        info.virusName,
                        name,
                        target,
                        false,
                        historyId
                    )
                }
            }
        }
    }

    override fun onFakeTargetFoundByRealtimeScan(info: AppPrivacyInfo, targetPackage: String?) {
        Log.debug(tag, "onFakeTargetFoundByRealtimeScan: $info")
    }

    override fun onNoIssueByRealtimeScan(info: AppPrivacyInfo) {
        Log.debug(tag, "onNoIssueByRealtimeScan: $info")
    }

    override fun onRepackByRealtimeScan(info: AppPrivacyInfo) {
        Log.debug("realtime:${info.appName} isRepack")
        Log.debug(tag, "onRepackByRealtimeScan: $info")

    }

    override fun onUpdatePatternStart(isBackgroundUpdate: Boolean, trust: Boolean) {
        Log.info(tag, "onUpdatePatternStart: isBackground: $isBackgroundUpdate")

    }

    /**
     * Always posts the generic completion event first, then exactly one outcome event. Only
     * SUCCESS also sets scan progress to 3, and every code besides the three named ones maps to
     * the failed event.
     */
    override fun onUpdatePatternResult(isUpdateResourceNeeded: Boolean, isUpdatePatternNeeded: Boolean, code: ScanPatternUpdateCode, trust: Boolean) {
        Log.info(tag, "onUpdatePatternResult: resultCode: $code")
        org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_COMPLETED))
        when (code) {
            ScanPatternUpdateCode.SUCCESS -> {
                org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_SUCCEEDED))
                ScanManager.setScanProgress(3)
            }
            ScanPatternUpdateCode.NO_UPDATE_NEEDED -> {
                org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_NO_NEEDED))
            }
            ScanPatternUpdateCode.NETWORK_ERROR -> {
                org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_NET_ERROR))
            }
            else -> {
                org.greenrobot.eventbus.EventBus.getDefault().post(BaseEvent(BaseEvent.EventType.ACTION_APP_PATTERN_UPDATE_FAILED))
            }
        }
    }

    override fun migrate() {
        Log.debug(tag, "migrate")
    }

    override fun onFirstAutoPatternUpdateSuccess() {
        Log.info(tag, "onFirstAutoPatternUpdateSuccess")
    }

    override fun onPrivacyAppRemoved(pkgName: String) {
        Log.info(tag, "onPrivacyAppRemoved: $pkgName")
    }

    /**
     * No notification is supplied for manual scans, and the id method below returns 0 to match.
     */
    override fun getManualScanNotification(context: Context): Notification? {
        Log.debug(tag, "getManualScanNotification")
        return null
    }

    override fun getManualScanNotificationId(): Int {
        Log.debug(tag, "getManualScanNotificationId")
        return 0
    }

    /**
     * Describes a code by its enum toString, which is the constant name unless the enum overrides
     * it.
     */
    override fun getPatternUpdateCodeDesc(code: ScanPatternUpdateCode): String {
        Log.info(tag, "getPatternUpdateCodeDesc: code: $code")
        return code.toString()
    }
}
