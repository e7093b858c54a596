/*
 * Turns one finished ScanTarget into an AppPrivacyInfo with its MarsLeakReport, then stores and
 * reports it. run builds the record, applies MDM approval (which clears the verdict) and derives
 * the privacy level. It then attaches vulnerability and repack details, notifies the agent and
 * writes through ScanResultDBWriter. Next it updates the ScanData counters, and it ends with
 * Scan.callback.onTargetScanned. With no ScanAgent2 the result is a realtime one: the engine
 * callback is skipped, and dispatchScanResult uses the DB outcome to choose which realtime
 * callback fires. The task also changes the target (resolvedPackageName, pendingScanTime) and the
 * shared ScanData counters.
 */
package app.scan.task

import android.content.pm.PackageManager
import app.model2.MarsLeakReport
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.internal.core.ScanOutcome
import com.pelsavio.tmmssuite.scan.internal.core.ScanResultDBWriter
import app.scanresult.RepackResultInfo
import app.scanresult.VulResultInfo
import feature.FeatureFlags
import model.ScanTarget
import scanevent.PendingScanEvent
import app.scan2.AppPrivacyInfo
import app.scan2.ThreatClassifier
import repository.RepositoryProvider

/**
 * 该类用于处理扫描结束后的结果
 * 进行数据整理及传递
 * 存入数据库
 */
class PostScanTask @JvmOverloads constructor(
    private var agent: ScanAgent2?,
    private val target: ScanTarget?
) : Runnable {
    /**
     * A null agent marks a realtime (agentless) result; the value is fixed at construction and
     * selects the engine-callback and dispatch paths in run.
     */
    private val agentless: Boolean = this.agent == null

    override fun run() {
        Log.info(LOG_TAG, "start post-scan task...")

        val target = this.target
        if (target == null) {
            Log.error(LOG_TAG, "target is null, post-scan task skip")
            return
        }
        // A cancelled agent stops the task before anything is written or counted; with no agent
        // this check never stops it.
        if (agent?.isCancelled() == true) {
            Log.error(LOG_TAG, "Stop post-scan task due to ScanAgent is stopping.")
            return
        }

        val appPrivacyInfo = AppPrivacyInfo()
        appPrivacyInfo.rawMarsKey = target.scanKey
        appPrivacyInfo.scanSource = target.source
        appPrivacyInfo.scanMethod = target.trigger
        // Only the "Storage" source counts as external; external results are later keyed by file
        // path, installed ones by package name.
        appPrivacyInfo.isExternal = ("Storage" == target.source)
        appPrivacyInfo.pkgInfo = target.packageInfo
        appPrivacyInfo.pkgName = appPrivacyInfo.pkgInfo?.packageName
        appPrivacyInfo.version = appPrivacyInfo.pkgInfo?.versionCode?.toString()
        appPrivacyInfo.virusName = FeatureFlags.resolveVirusName(target.cloudStatusCode, target.cloudVerdict, target.virusName)
        appPrivacyInfo.scanType = target.marsBehaviorBitmap
        appPrivacyInfo.scanCategory = target.source
        appPrivacyInfo.scanSubCategory = target.subCategory
        val tmsReport = MarsLeakReport()
        tmsReport.status = target.marsResultCode
        tmsReport.limit = target.cloudStatusCode
        tmsReport.scanDetail = target.scanDetail
        tmsReport.width = target.width
        tmsReport.height = target.height
        tmsReport.leakBitmap = target.marsLeakBitmap
        tmsReport.leakSource = target.marsBehaviorBitmap
        tmsReport.privacyRiskLevel = target.marsPrivacyRiskLevel
        appPrivacyInfo.marsResult = tmsReport

        // MDM approval blanks the virus name and zeroes the risk fields, so the checks below treat
        // the target as clean and skip vulnerability, repack and counting.
        val mdmApproved = isMdmApproved(target)
        if (mdmApproved) {
            Log.info(LOG_TAG, "mdm approved: $target")
            appPrivacyInfo.virusName = null
            tmsReport.width = 0
            tmsReport.privacyRiskLevel = 0
            tmsReport.riskScore = 0
            tmsReport.leakBitmap = ""
            tmsReport.leakDetail = ""
        }

        // check if recheck marked
        if (appPrivacyInfo.virusName.isNullOrEmpty() == false) {
            appPrivacyInfo.isVirus = true
            if (tmsReport.width == -1 ) {
                appPrivacyInfo.isFake = true
                tmsReport.appName = target.appName
                tmsReport.processName = target.processName
                tmsReport.packageName = target.packageName
            }
        }

        val file = target.file
        appPrivacyInfo.filePath = file?.absolutePath
        appPrivacyInfo.fileSize = file?.length() ?: 0L

        // Falls back to the package name when no label is returned.
        appPrivacyInfo.appName = FeatureFlags.getAppLabel(appPrivacyInfo.pkgName) ?: appPrivacyInfo.pkgName

        val pkg = appPrivacyInfo.pkgInfo?.packageName ?: ""
        // The target gets the label too, falling back to the package name or to an empty string
        // when package info is missing.
        target.resolvedPackageName = FeatureFlags.getAppLabel(pkg) ?: pkg
        appPrivacyInfo.trusted = mdmApproved || isTrusted(target)

        // Approved targets are set to level 0 without any computation; otherwise
        // computePrivacyLevel also writes the level, bitmap, status and timestamp into the report.
        val privacyLevel = if (mdmApproved) 0 else computePrivacyLevel(appPrivacyInfo)
        Log.debug("PostScanTask - $pkg - Privacy.LEVEL:$privacyLevel, mdmApproved:$mdmApproved")

        // update result
        if (!agentless) {
            // Only agent-driven scans feed the engine callback; realtime results go through
            // dispatchScanResult after the DB write.
            Scan.engineCallback.submit(appPrivacyInfo, privacyLevel)
        }

        if (mdmApproved) {
            // ignore
        } else if (target.risk > 100) {
            appPrivacyInfo.vul = VulResultInfo(
                target.risk, target.bitmap, target.highList, target.mediumList, target.lowList,
                target.marsResultCode, target.marsLeakBitmap, target.marsPrivacyRiskLevel, System.currentTimeMillis(),
                target.marsBehaviorBitmap)
        }

        // fill install event
        if (mdmApproved) {
            // ignore
        } else if (target.isOriginal == -1 || target.isOriginal == 0) {
            appPrivacyInfo.repack = RepackResultInfo(target.isOriginal, target.originalSha1, target.originalLabel,
                target.originalUrl, target.originalWebsite, target.originalCategory, target.originalPkgName,
                target.marsResultCode, target.marsLeakBitmap, target.marsPrivacyRiskLevel, System.currentTimeMillis(),
                target.marsBehaviorBitmap)
        }

        // Agent progress is updated before the database write; with no agent this step only logs.
        notifyTargetFinished(appPrivacyInfo)

        // The DB outcome (record id, rescan and privacy-check flags) is used only by the realtime
        // dispatch below.
        val updateDbResult = ScanResultDBWriter(target!!, appPrivacyInfo, agentless).runScan()

        // Counting differs by path. Realtime results are counted inside dispatchScanResult, and
        // approved ones are never counted. Agent threats raise virusCount unless that file or
        // package was approved, and other agent results go to the privacy counters.
        if (agentless) {
            dispatchScanResult(appPrivacyInfo, updateDbResult, privacyLevel)
        } else if (mdmApproved) {
            // skip counting for approved
        } else if (appPrivacyInfo.isVirus) {
            val trustRepo = RepositoryProvider.scanTrustRepository()
            val skipThreatReport = if (appPrivacyInfo.isExternal)
                trustRepo.isFileApproved(appPrivacyInfo.filePath)
            else
                trustRepo.isPackageApproved(appPrivacyInfo.pkgName)
            if (!skipThreatReport) {
                ScanData.virusCount++

                if (appPrivacyInfo.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                    ScanData.cleanerPuaCount++
                }
            }
        } else {
            val isExternal = appPrivacyInfo.isExternal
            updateScanCounter(privacyLevel, if (isExternal) 2 else 1, if (isExternal) appPrivacyInfo.filePath else appPrivacyInfo.pkgName)
        }

        // Runs for every target that got this far, including approved and realtime ones.
        Scan.callback.onTargetScanned(appPrivacyInfo, agentless)
        Log.info(LOG_TAG, "post-scan task complete.")
    }

    /**
     * Decides realtime reporting for an agentless result. A storage target with a pending scan
     * time is handed over as a PendingScanEvent instead of going through the realtime callbacks.
     * For all others, threats are reported first, then privacy risks, then everything else, and
     * ScanData counters are updated along the way.
     */
    private fun dispatchScanResult(privacyInfo: AppPrivacyInfo, result: ScanOutcome, privacyLevel: Int) {
        val target = this.target!!
        if ("Storage" == target.source && target.pendingScanTime > 0) {
            // Cleaner PUAs count as realtime issues only when the PUA cleaner scan setting is on;
            // other threats always count.
            if (privacyInfo.isVirus) {
                if (privacyInfo.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                    if (ScanSettings.isPuaCleanerScan()) {
                        ScanData.realtimeIssuesCount++
                    }
                } else {
                    ScanData.realtimeIssuesCount++
                }
            }

            try {
                // Reads the archive's package name, version name and installed label. If the
                // package is not installed, getApplicationInfo throws; that is caught after
                // pkgName and version have already been replaced.
                val pm = GlobalState.context?.packageManager
                if (pm != null) {
                    val info = pm.getPackageArchiveInfo(privacyInfo.filePath, 0)
                    if (info != null) {
                        privacyInfo.pkgName = info.packageName
                        privacyInfo.version = info.versionName
                        val app = pm.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA)
                        privacyInfo.appName = pm.getApplicationLabel(app).toString()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Scan.bus.post(event = PendingScanEvent(target.pendingScanTime, privacyInfo))
            // Resetting to 0 keeps any later dispatch for this target off the pending-event
            // branch.
            target.pendingScanTime = 0
            return
        }

        // write to DB first, then notify listener
        if (!privacyInfo.virusName.isNullOrEmpty()) {
            // Any non-empty virus name counts here, including cleaner PUAs, which also raise
            // cleanerPuaCount.
            ScanData.virusCount++
            if (privacyInfo.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                ScanData.cleanerPuaCount++
                if (ScanSettings.isPuaCleanerScan()) {
                    ScanData.realtimeIssuesCount++
                }
            } else {
                ScanData.realtimeIssuesCount++
            }
            // Fake results take their own callback and skip threat classification.
            if (privacyInfo.isFake) {
                Scan.callback.onFakeTargetFoundByRealtimeScan(privacyInfo, result.recordId)
            } else {
                val isPrivacyRisk = ThreatClassifier.isRansomLabel(privacyInfo.virusName)
                // With the PUA cleaner setting off, a cleaner PUA is reported as if no threat was
                // found, falling through to the repack, vulnerability or no-issue callback.
                if (privacyInfo.virusName?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                    if (ScanSettings.isPuaCleanerScan()) {
                        val threatType = ThreatClassifier.describeRisk(privacyInfo)
                        Scan.callback.onThreatFoundByRealtimeScan(privacyInfo, isPrivacyRisk, threatType, result.recordId)
                    } else {
                        submitScan(privacyInfo)
                    }
                } else {
                    val threatType = ThreatClassifier.describeRisk(privacyInfo)
                    Scan.callback.onThreatFoundByRealtimeScan(privacyInfo, isPrivacyRisk, threatType, result.recordId)
                }
            }
        } else if (privacyLevel > 0 && ScanSettings.isAppPrivacyScan()) {
            // A needed rescan whose privacy check did not pass is reported through submitScan and
            // is not counted.
            if (result.rescanNeeded && !result.privacyCheckPassed) {
                submitScan(privacyInfo)
                return
            }

            // report Risk
            val callResult = Scan.callback.onPrivacyFoundByRealtimeScan(privacyInfo, privacyLevel, result.privacyCheckPassed, result.recordId)
            // Counters rise only when the callback returns true, and such a target then raises
            // both realtimeIssuesCount and the per-level counter.
            if (callResult) {
                ScanData.realtimeIssuesCount++
                val isExternal = privacyInfo.isExternal
                updateScanCounter(privacyLevel, if (isExternal) 2 else 1, if (isExternal) privacyInfo.filePath else privacyInfo.pkgName)
            }
        } else {
            // report No Find
            submitScan(privacyInfo)
        }
    }

    /**
     * Needs package info, its package name and the scan key. The text from just after the first
     * "pk=" (case ignored) up to the next ':' is taken as the cert hash; for example,
     * "x;pk=ab12:y" gives "ab12". A missing "pk=" or ':' means not approved.
     */
    private fun isMdmApproved(target: ScanTarget): Boolean {
        val mdmRepo = RepositoryProvider.mdmTrustRepository()
        val pkgInfo = target.packageInfo
        val rawMarsKey = target.scanKey
        if (pkgInfo == null || pkgInfo.packageName == null || rawMarsKey == null) {
            return false
        }
        // the cert hash sits between "pk=" and the next ':'
        Log.debug(LOG_TAG, pkgInfo.packageName + ", rawMarsKey: " + rawMarsKey)
        var startIndex = rawMarsKey.indexOf("pk=", 0, true)
        if (startIndex >= 0) {
            val endIndex = rawMarsKey.indexOf(":", startIndex + 3)
            if (endIndex >= 0) {
                val certHash = rawMarsKey.substring(startIndex + 3, endIndex)
                Log.debug(LOG_TAG, pkgInfo.packageName + ", certHash: " + certHash)
                return mdmRepo.isTrusted(pkgInfo.packageName, certHash, pkgInfo.versionCode)
            }
        }
        return false
    }

    /**
     * Installed targets are checked by package name, which gives false if package info is missing;
     * every other source is checked by the file's absolute path.
     */
    private fun isTrusted(target: ScanTarget): Boolean {
        val trustRepo = RepositoryProvider.scanTrustRepository()
        return if ("Installed" == target.source) target.packageInfo?.let { trustRepo.isPackageApproved(it.packageName) } ?: false else trustRepo.isFileApproved(target.file?.absolutePath)
    }

    /**
     * External results are reported to the agent by file path, installed ones by app name;
     * target!! holds because run returns early on a null target.
     */
    private fun notifyTargetFinished(privacyInfo: AppPrivacyInfo) {
        val ret = if (privacyInfo.isExternal) privacyInfo.filePath else privacyInfo.appName
        // update realtime result
        agent?.onResult(ret, privacyInfo.pkgName, privacyInfo.virusName, privacyInfo.marsResult.privacyRiskLevel, privacyInfo.fileSize)
        agent?.onTimeUpdate(target!!.scanDuration)
        Log.debug(LOG_TAG, "finished one target :$ret, virus_name:${privacyInfo.virusName}, privacyLevel:${privacyInfo.marsResult.privacyRiskLevel}")
    }

    /**
     * Splits the leak bitmap into high, medium and low parts with FeatureFlags, and calcLevel
     * turns them into one level, which updateScanCounter reads as 3, 2 or 1.
     */
    private fun computePrivacyLevel(privacyInfo: AppPrivacyInfo): Int {
        val target = this.target!!
        val leakBitmap = target.marsLeakBitmap
        val hp = StringBuilder()
        val mp = StringBuilder()
        val lp = StringBuilder()
        FeatureFlags.splitPrivacyLevels(leakBitmap, hp, mp, lp)
        val privacyLevel = FeatureFlags.calcLevel(hp.toString(), mp.toString(), lp.toString())
        privacyInfo.marsResult.privacyRiskLevel = privacyLevel

        privacyInfo.marsResult.leakBitmap = target.marsLeakBitmap
        privacyInfo.marsResult.status = target.marsResultCode
        privacyInfo.marsResult.timestamp = System.currentTimeMillis()

        return privacyLevel
    }

    /**
     * Repack takes precedence over vulnerability, and each needs its extra-scan setting on;
     * otherwise the target is reported as having no issue.
     */
    private fun submitScan(privacyInfo: AppPrivacyInfo) {
        if (privacyInfo.repack != null && ScanSettings.isExtraRepackScanEnabled) {
            Scan.callback.onRepackByRealtimeScan(privacyInfo)
        } else if (privacyInfo.vul != null && ScanSettings.isExtraVulScanEnabled) {
            Scan.callback.onVulnerabilityByRealtimeScan(privacyInfo)
        } else {
            Scan.callback.onNoIssueByRealtimeScan(privacyInfo)
        }
    }

    /**
     * sourceType 1 checks package approval and 2 checks file approval; anything else counts as
     * untrusted. Approved sources, and levels outside 1 to 3, change no counter.
     */
    private fun updateScanCounter(privacyLevel: Int, sourceType: Int, sourcePath: String?) {
        val trustRepo = RepositoryProvider.scanTrustRepository()
        val isTrusted: Boolean
        if (sourceType == 1) {
            // installed
            isTrusted = trustRepo.isPackageApproved(sourcePath)
        } else if (sourceType == 2) {
            // storage
            isTrusted = trustRepo.isFileApproved(sourcePath)
        } else {
            isTrusted = false
        }
        if (!isTrusted) {
            when (privacyLevel) {
                3 -> ScanData.highPrivacyRiskCount++
                2 -> ScanData.mediumPrivacyRiskCount++
                1 -> ScanData.lowPrivacyRiskCount++
                else -> {}
            }
        }
    }

    companion object {
        private val LOG_TAG = PostScanTask::class.java.simpleName
    }
}
