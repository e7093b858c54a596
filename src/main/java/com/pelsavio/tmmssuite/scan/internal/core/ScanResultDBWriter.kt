/*
 * Records the outcome of scanning one app: runScan logs threats, checks the app's trust status
 * against its new privacy leaks, queues repack and vulnerability rows, and writes a scan-history
 * entry, in that order. The trust step may clear appInfo.trusted and delete its trust entry, and
 * the history step reads that flag afterwards. The trust flags and the history id end up in the
 * returned ScanOutcome.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import app.db.RepackEntry
import app.db.VulnerableAppEntry
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.database.extradb.ExtraDataBase
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.PrivacyRepository
import feature.FeatureFlags
import java.math.BigInteger
import kotlinx.coroutines.launch
import model.ScanTarget
import scope.AppScope
import app.scan2.AppPrivacyInfo
import app.scan2.ThreatClassifier
import repository.RepositoryProvider

class ScanResultDBWriter(val source: ScanTarget,val appInfo: AppPrivacyInfo, val isFullScan:Boolean) {

    /**
     * True only for a virus-free app that has a package name and a trust entry, and whose newly
     * set leak bits score at least ScanSettings.protectionLevel. As a side effect it writes that
     * leak diff and score into marsResult. Every other case returns false and leaves marsResult
     * untouched.
     */
    fun updatePrivacyLevel():Boolean{
        if (!appInfo.virusName.isNullOrEmpty()){
            return false
        }
        val pkgName = appInfo.pkgName
        if (!pkgName.isNullOrEmpty()){
            val trustInfo = RepositoryProvider.trustRepository().getPackageItem(pkgName)
            trustInfo?.let {
                val newLeak = xorHashes(it.marsLeak,appInfo.marsResult?.leakBitmap)
                // Stays 0 for a null or empty diff, and such an app then passes only if the
                // protection level is 0 or lower.
                var riskScore = 0
                if (!newLeak.isNullOrEmpty()) {
                    val high = StringBuilder()
                    val medium = StringBuilder()
                    val low = StringBuilder()
                    FeatureFlags.collectPrivacyLevels(newLeak, high, medium, low)
                    riskScore = FeatureFlags.computeRiskScore(
                        high.toString(),
                        medium.toString(),
                        low.toString()
                    )
                }

                appInfo.marsResult?.apply {
                    this.leakDetail = newLeak
                    this.riskScore = riskScore
                }
                return riskScore >= ScanSettings.protectionLevel.value
            }
        }
        return false
    }

    /**
     * Returns, as lowercase hex, the bits set in leakB but not in leakA, since (A xor B) and B
     * equals B and not A. With leakA "3" (0011) and leakB "6" (0110), the xor is 0101, which
     * masked with 0110 gives 0100, i.e. "4". An empty leakA returns leakB whole, and an empty
     * leakB returns null.
     */
    fun xorHashes(leakA:String?, leakB:String?):String?{
        if (leakA.isNullOrEmpty()){
            return leakB
        }
        if (leakB.isNullOrEmpty()){
            return null
        }
        val (bigA, bigB) = try {
            BigInteger(leakA, 16) to BigInteger(leakB, 16)
        } catch (e: NumberFormatException) {
            BigInteger.ZERO to BigInteger.ZERO
        }
        val newBigC = bigA.xor(bigB).and(bigB)
        return newBigC.toString(16)
    }

    /**
     * 保存隐私信息
     */
    fun savePrivacyRecord(privacyInfo: AppPrivacyInfo, privacyRepo: PrivacyRepository) {
        if (privacyInfo.virusName.isNullOrEmpty()) {
            privacyRepo.insert(privacyInfo)
        }
    }

    /**
     * 保存信息到识别历史
     */
    fun saveScanHistory(outcome: ScanOutcome) {
        if (appInfo.trusted) {
            // 信任应用不记录
            return
        }
        // A virus-free app with leakReport set and risk level 0 is skipped. One with a null
        // leakReport goes on, and the leakReport reads below then fall back to empty values.
        if (appInfo.virusName.isNullOrEmpty()) {
            appInfo.marsResult?.apply {
                // 如果没有病毒，且没有可用的高风险隐私信息，则不记录。
                if (privacyRiskLevel == 0) return
            }
        }
        val historyRepository = RepositoryProvider.scanHistoryRepository()
        // Stays null in the outcome when the trusted or zero-risk checks above return early.
        outcome.recordId = historyRepository.insertHistory(
            appInfo.pkgName,
            appInfo.appName,
            appInfo.filePath,
            System.currentTimeMillis(),
            // 外部文件为 2，已安装应用为 1
            if (appInfo.isExternal) 2
            else 1,
            // 完整扫描为 1，否则为 2
            if (isFullScan) 1
            else 2,
            appInfo.marsResult?.leakBitmap,
            appInfo.marsResult?.privacyRiskLevel ?: 0,
            appInfo.virusName,
            appInfo.marsResult?.leakDetail,
            appInfo.marsResult?.riskScore ?: 0,
            appInfo.behavior
        )
    }

    /**
     * Does nothing unless the privacy risk level is non-zero. For a trusted installed app the new
     * leaks are rescored: reaching the protection level revokes trust and clears rescanNeeded,
     * while staying below it upgrades the stored trust item. A trusted external file keeps
     * rescanNeeded true and is not rescored. Every path past the risk check ends in
     * savePrivacyRecord, which skips virus hits.
     */
    fun handleTrustUpdate(outcome: ScanOutcome){
        val riskLevel = appInfo.marsResult?.privacyRiskLevel
        val privacyRepo = RepositoryProvider.privacyRepository()
        if (riskLevel == null || riskLevel == 0) {
            return
        }
        if (appInfo.trusted){
            outcome.rescanNeeded = true
            //如果应用是信任的，则检查更新隐私等级
            val trustRepo = RepositoryProvider.trustRepository()
            if (!appInfo.isExternal){
                outcome.privacyCheckPassed = updatePrivacyLevel()
                Log.info("ScanResultDBWriter-${appInfo.pkgName}-privacy updated:${outcome.privacyCheckPassed}")
                if (outcome.privacyCheckPassed){
                    trustRepo.deleteByPkgName(appInfo.pkgName)
                    outcome.rescanNeeded = false
                    appInfo.trusted = false
                } else {
                    //保存更新的隐私等级
                    trustRepo.upgradeAppItem(appInfo)
                }
            }
            //无论隐私等级是否变更，都需要保存到数据库
            savePrivacyRecord(appInfo, privacyRepo)
        }else{
            outcome.rescanNeeded = false
            //如果应用不是信任的则保存到隐私表
            savePrivacyRecord(appInfo, privacyRepo)
        }
    }

    /**
     * Runs only when the extra repack scan is enabled and target.isOriginal equals -1. It uses
     * empty strings for a missing file or package, and the current time when no repack timestamp
     * exists. The insert is launched on the IO dispatcher, so it completes after runScan returns.
     */
    fun updateRepackDB(target: ScanTarget, appInfo: AppPrivacyInfo) {
        val enabled = ScanSettings.isExtraRepackScanEnabled
        if (enabled && target.isOriginal == -1) {
            val time = appInfo.repack?.marsTimestamp ?: System.currentTimeMillis()
            val entry = RepackEntry(
                target.file?.absolutePath ?: "",
                target.packageInfo?.packageName ?: "",
                target.appName,
                target.appFileType,
                target.originalSha1,
                target.originalLabel,
                target.originalUrl,
                target.originalWebsite,
                target.originalPkgName,
                target.originalCategory,
                target.isOriginal,
                target.marsResultCode,
                target.marsPrivacyRiskLevel,
                target.marsLeakBitmap,
                time,
                target.marsBehaviorBitmap
            )
            AppScope.scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                Log.debug("Repack-DB","$entry")
                ExtraDataBase.getInstance().repackAppDao().insert(entry)
            }
        }
    }

    /**
     * Reports apps flagged as virus or fake, or carrying a virus name. The prefix is "Threat" when
     * the classifier has no category, else "Fake", else "PUA" for a PUA label, else "Threat"; it
     * is followed by ":", the category, "#" and the name. An installed PUA app Foo with category c
     * gives "PUA:c#Foo", message "<virusName> | Foo" and source 1, while an external file uses its
     * path as both name and package, with source 2.
     */
    fun logThreat() {
        // 更多威胁信息上报
        if (appInfo.isVirus || appInfo.isFake || !appInfo.virusName.isNullOrEmpty()) {
            val threatInfo = ThreatClassifier(appInfo.virusName)
            val title = StringBuilder().run {
                if (threatInfo.category.isNullOrEmpty()) {
                    append("Threat")
                } else if (appInfo.isFake) {
                    append("Fake")
                } else {
                    if (ThreatClassifier.isPuaLabel(appInfo.virusName)) {
                        append("PUA")
                    } else {
                        append("Threat")
                    }
                }
                append(":")
                // 外部文件来源为 2，已安装应用来源为 1
                val (appName, pkg, source) = if (appInfo.isExternal) {
                    Triple(appInfo.filePath, appInfo.filePath, 2)
                } else {
                    Triple(appInfo.appName, appInfo.pkgName, 1)
                }
                append(threatInfo.category).append("#").append(appName) to Triple(appName, pkg, source)
            }
            val (appName, pkg, source) = title.second
            val message = "${appInfo.virusName} | $appName"
            RepositoryProvider.threatLogger.record(
                message, pkg, source, title.first.toString(),appInfo.behavior
            )
        }
    }

    /**
     * Same pattern as updateRepackDB, gated on the extra vulnerability scan and on target.risk
     * being above 100, so a risk of exactly 100 is not stored.
     */
    fun updateVulDB(target: ScanTarget, appInfo: AppPrivacyInfo) {
        val enabled =  ScanSettings.isExtraVulScanEnabled
        if (enabled && target.risk > 100) {
            val time = appInfo.vul?.marsTimestamp ?: System.currentTimeMillis()
            val entry = VulnerableAppEntry(
                target.file?.absolutePath ?: "",
                target.packageInfo?.packageName ?: "",
                target.appName,
                target.appFileType,
                target.risk,
                target.bitmap,
                target.highList,
                target.mediumList,
                target.lowList,
                target.marsResultCode,
                target.marsPrivacyRiskLevel,
                target.marsLeakBitmap,
                time,
                target.marsBehaviorBitmap
            )
            AppScope.scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                Log.debug("Vul-DB","$entry")
                ExtraDataBase.getInstance().vulAppDao().insert(entry)
            }
        }
    }

    /**
     * Threat logging and trust handling run only for installed apps unless SD-card scanning is on;
     * the other steps run for every target. saveScanHistory must follow handleTrustUpdate because
     * it skips apps still marked trusted.
     */
    fun runScan():ScanOutcome{
        val outcome = ScanOutcome()
        if (ScanSettings.isSdCardScan || !appInfo.isExternal) {
            logThreat()
            handleTrustUpdate(outcome)
        }
        updateRepackDB(source, appInfo)
        updateVulDB(source, appInfo)
        saveScanHistory(outcome)
        return outcome
    }

    companion object
}
