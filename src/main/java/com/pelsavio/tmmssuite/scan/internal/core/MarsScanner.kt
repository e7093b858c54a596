/*
 * Runs one scan of a ScanTarget through the Mars engine and copies the engine's key-value result
 * onto that target. scan waits for any running update and checks the local cache. It then picks a
 * scan-type bit set and, only when that set is non-zero, builds a ScanTaskInfo and calls the
 * blocking engine scan. The result flows through updateScanResult into the local and cloud
 * parsers, with applyRansomTag appending tags, and then applyFileInfo and applyExtraInfo fill
 * optional fields when their settings are on. missingSampleCount is shared by all instances
 * through the companion object.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.model.EngineManager
import app.model.PatternLoader
import statistics.ScanTimeEvent
import com.pelsavio.android.base.util.Log
import com.pelsavio.mars.marssdk.scan.ScanEngine.ScanTaskInfo
import com.pelsavio.mars.marssdk.scan.ScanResult
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.cache.ScanCacheDB
import com.pelsavio.tmmssuite.scan.internal.update.UpdateState
import org.greenrobot.eventbus.EventBus
import model.ScanTarget
import events.MissingSampleEvent
import events.ScanExceptionEvent
import java.math.BigInteger

class MarsScanner {
    /**
     * patternLoaded is set once, when the scanner is constructed; if the initial pattern deploy
     * returns false, every scan call on this instance returns at once.
     */
    private var patternLoaded = PatternLoader.deployInitialPattern()

    /** do scan.
     * @param sf the target to scan.
     * @param isInstall rescan the target as an installed app.
     * @param urgency scan without taking a queue priority.
     * */
    fun scan(sf: ScanTarget, isInstall: Boolean, urgency: Boolean) {
        if (!patternLoaded) {
            Log.error("Mars SDK init pattern not loaded.")
            return
        }
        var waiting = 0

        //wait while an update is running, give up after about half an hour
        while (UpdateState.running.get()) {
            Thread.sleep(500)
            // Each poll sleeps 500 ms, so 60 * 60 = 3600 polls is 1800 seconds; when that runs
            // out, the scan is skipped and no result or event is produced.
            if (++waiting > 60 * 60) {
                return
            }
        }

        val targetFile = sf.file
        val packageInfo = sf.packageInfo
        val inStorage = sf.source == "Storage"

        //check local cache
        val key = if (ScanSettings.isLocalScanCacheEnabled()) {
            ScanCacheDB.getInstance().findCachedResult(sf)
        } else {
            null
        }

        val fromCache =
            if (ScanSettings.isLocalScanCacheEnabled()) {
                ScanCacheDB.getInstance().restoreFromCache(sf)
            } else {
                false
            }

        Log.debug("ScanCache-test get-]]-" + targetFile?.absoluteFile.toString() + "-->" + fromCache)

        // The limit is 104857600 bytes; a null file is treated as Long.MAX_VALUE, so it never gets
        // scan type bit 1.
        val isLess100MB = (targetFile?.length() ?: Long.MAX_VALUE) <= 100 * 1024 * 1024

        // scanType is a bit set: 1 for a fresh scan of a file that was not restored from cache and
        // is within the size limit, 2 for an install rescan. A cache hit on a non-install target
        // gives 0, so the engine is never called and nothing below updates the target.
        var scanType = 0

        if (!fromCache && isLess100MB) {
            scanType = scanType or 1
        }

        if (isInstall) {
            sf.setRescan(true)
            scanType = scanType or 2
        }

        var result: ScanResult? = null
        //no need to scan when no scan type is set
        if (scanType != 0) {
            // The task gets the path, the package name, whether the source is other than Storage,
            // the cached key, the global running flag and the trimmed first extraInfo token.
            val task = ScanTaskInfo(targetFile?.absolutePath, packageInfo?.packageName,
                !inStorage, key, ScanSettings.isScanRunning, trimFirstToken(sf.extraInfo))

            fillScanTaskInfo(sf, task)
            // Non-urgent scans take the shared counter as their priority and decrement it, so
            // successive calls get 3, 2, 1 and so on; once the counter is negative, the priority
            // is clamped to 0 while the counter keeps falling. Urgent scans always use 0 and leave
            // the counter alone.
            var priority = 0
            if (!urgency) {
                priority = ScanData.scannerPriorityCount
                ScanData.scannerPriorityCount = priority - 1
                if (priority < 0) {
                    priority = 0
                }
            }

            Log.info(
                "Scanner-START  " + targetFile?.absoluteFile.toString() + ", priority:" + priority + ", scanType:" + scanType
            )

            result = EngineManager.engine?.scanFileBlocked(task, priority, scanType)
        }


        // costTime is -1 when no result came back.
        val costTime = result?.scanTime ?: -1L
        Log.info("Scanner-END  " + targetFile?.absoluteFile.toString() + ", cost:" + costTime + " ms, result:" + result)

        //statistics
        if (costTime > 90 * 1000 && result != null && result.isMarsScanned && result.marsScanSuccess()) {
            EventBus.getDefault().post(ScanTimeEvent(costTime))
        }

        if (result != null) {
            // A failure while parsing result values, such as a non-numeric code, stops the
            // remaining field updates but is only printed, so caching and the steps below still
            // run.
            try {
                updateScanResult(sf, result, key)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            //cache
            if (key == null || key?.isEmpty()!!) {
                if (result.key != null && result.key.isNotEmpty()) {
                    ScanCacheDB.getInstance().cacheResult(sf, result.key)
                }
            }

            //safe for removed package
            if (packageInfo != null) {
                // After this, the target holds a fresh PackageInfo carrying only the name, version
                // and first-install-time fields, with sourceDir set to the scanned file path.
                val localPkgInfo = PackageInfo()
                val appInfo = ApplicationInfo()
                localPkgInfo.applicationInfo = appInfo
                localPkgInfo.packageName = packageInfo.packageName
                localPkgInfo.versionCode = packageInfo.versionCode
                localPkgInfo.versionName = packageInfo.versionName
                localPkgInfo.firstInstallTime = packageInfo.firstInstallTime
                appInfo.sourceDir = targetFile?.absolutePath

                sf.packageInfo = localPkgInfo
            }

            if (result.scanException()) {
                EventBus.getDefault()
                    .post(ScanExceptionEvent(result.pkgName, result.versionCode))
            }

            if (result.isLocalScanned) {
                //for reference, cache the local result to db
                ScanCacheDB.getInstance().saveLocalResult(sf)
            }

            // The counter lives in the companion object, so it counts across every MarsScanner
            // instance; on the fifth such result, one MissingSampleEvent is posted and the count
            // restarts at 0.
            if (result.isLocalScanned && result.isMarsScanned && result.isMissingSample) {
                missingSampleCount++
                if (missingSampleCount >= 5) {
                    EventBus.getDefault().post(MissingSampleEvent())
                    missingSampleCount = 0
                }
            }

            sf.scanDuration = costTime

            // These run last and read only their own result keys; each does nothing when its
            // setting is off.
            applyFileInfo(sf, result)
            applyExtraInfo(sf, result)
        }
    }

    fun fillScanTaskInfo(sf: ScanTarget, task: ScanTaskInfo) {
        // Each property of the target sets one bit: 1 for preinstalled, 4 for the Installed
        // source, 16 for the RealTimeScan trigger. A preinstalled target from a real-time scan
        // gives 1 | 16 = 17, sent as the string "17".
        var bitmap = 0
        if (sf.isPreinstalled) {
            bitmap = bitmap or 1
        }
        if (sf.source == "Installed") {
            bitmap = bitmap or 4
        }
        if (sf.trigger == "RealTimeScan") {
            bitmap = bitmap or 16
        }
        task.setProperty("ff11", Integer.toString(bitmap))
        task.setProperty("ff12", "21")
        Log.info("Mars query Bitmap:$bitmap ;Mask:21")
    }

    /**
     * Returns the first comma-separated token with characters at or below space removed from both
     * ends, and null stays null. For " /a/b.apk ,/c.apk" it returns "/a/b.apk"; a token of only
     * spaces leaves start one past end, which gives an empty string.
     */
    fun trimFirstToken(extraInfo: String?): String? {
        if (extraInfo == null) {
            return extraInfo
        }

        val sourceDirs = extraInfo.split(",")
        if (sourceDirs.isNotEmpty()) {
            val sourceDir = sourceDirs[0]
            var start = 0
            var end = sourceDir.length - 1
            var startSet = false
            //trim code
            while (start <= end) {
                val startChar =
                    if (startSet == false) sourceDir[start] else sourceDir[end]
                if (startSet == false) {
                    if (startChar <= ' ') {
                        start++
                    } else {
                        startSet = true
                    }
                } else {
                    if (startChar <= ' ') {
                        end--
                    } else {
                        break
                    }
                }
            }
            return sourceDir.subSequence(start, end + 1).toString()
        }
        return extraInfo
    }

    /**
     * The result's key wins, and the pre-scan cache key is used only when the result key is null
     * or empty. Local parsing runs before cloud parsing, so when both apply, the cloud step
     * overwrites majorType, minorType and, on success, cloudResult.
     */
    fun updateScanResult(sf: ScanTarget, result: ScanResult, key: String?) {
        sf.scanKey = result.key
        if (result.key == null || result.key?.isEmpty() == true) {
            sf.scanKey = key
        }
        sf.scanDetail = result.toString()

        if (result.isLocalScanned) {
            updateLocalScanResult(sf, result)
        }

        if (result.isMarsScanned) {
            updateCloudScanResult(sf, result)
        }
    }

    fun applyFileInfo(sf: ScanTarget, result: ScanResult) {
        if (!ScanSettings.isExtraRepackScanEnabled) {
            return
        }
        try {
            val apkRiskLevel = result.getValueByKey("8210")
            // If parsing fails, isOriginal keeps its earlier value, and the detail fields
            // below depend on that value.
            sf.isOriginal = if (apkRiskLevel != null) Integer.parseInt(apkRiskLevel) else 0
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // The detail fields are filled only when isOriginal is -1; otherwise they keep whatever
        // they held before. Missing keys become 0 or an empty string.
        if (sf.isOriginal == -1) {
            try {
                val priority = result.getValueByKey("8206")
                sf.originalCategory = if (priority != null) Integer.parseInt(priority) else 0
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            val virusName = result.getValueByKey("8207")
            sf.originalPkgName = virusName ?: ""
            val majorType = result.getValueByKey("8202")
            sf.originalLabel = majorType ?: ""
            val minorType = result.getValueByKey("8204")
            sf.originalUrl = minorType ?: ""
            val subType = result.getValueByKey("8205")
            sf.originalWebsite = subType ?: ""
            val family = result.getValueByKey("8201")
            sf.originalSha1 = family ?: ""
        }
    }

    fun applyExtraInfo(sf: ScanTarget, result: ScanResult) {
        if (!ScanSettings.isExtraVulScanEnabled) {
            return
        }
        // A parse failure keeps the earlier risk value, and the list fields are written only when
        // risk is above 100, with each missing key becoming an empty string.
        try {
            val version = result.getValueByKey("8302")
            sf.risk = if (version != null) Integer.parseInt(version) else 0
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        if (sf.risk > 100) {
            val extraInfo = result.getValueByKey("8301")
            sf.bitmap = extraInfo ?: ""
            val minorType = result.getValueByKey("8305")
            sf.highList = minorType ?: ""
            val subType = result.getValueByKey("8306")
            sf.mediumList = subType ?: ""
            val family = result.getValueByKey("8307")
            sf.lowList = family ?: ""
        }
    }

    fun updateLocalScanResult(sf: ScanTarget, result: ScanResult) {
        //local scan result and tags
        val virusName = result.getValueByKey("localvirusname")
        val majorType = result.getValueByKey("localmajortype")
        val minorType = result.getValueByKey("localminortype")

        sf.majorType = majorType
        sf.minorType = minorType

        //result code
        var localResult = 100
        // localResult starts at 100 and becomes 300 or 400 only when a virus name is present; it
        // is written to cloudResult, which the cloud step may replace. For example, virus "X"
        // taking the else branch gives virusName "X,Threat" and 400.
        if (virusName != null && virusName.isNotEmpty()) {
            if (majorType != null && ("PUA".contains(majorType) || "Spyware".contains(majorType))) {
                //it's PUA
                sf.virusName = "$virusName,PUA"
                localResult = 300
            } else {
                //it's real threat
                sf.virusName = "$virusName,Threat"
                localResult = 400

                // applyRansomTag may then replace virusName with "X,Threat,<tag>", using the first
                // matching tag.
                applyRansomTag(minorType, sf, ",", "$virusName,Threat") { sf, value -> sf.virusName = value }
            }
        }

        sf.cloudResult = localResult
    }

    fun updateCloudScanResult(sf: ScanTarget, result: ScanResult) {
        // cloudStatusCode records which branch ran: 404 for a missing sample, 200 for a successful
        // cloud scan and 500 otherwise. Integer.parseInt throws on non-numeric values here, which
        // is caught back in scan.
        if (result.isMissingSample) {
            sf.cloudStatusCode = 404
            val sampleConfirmCode = result.getValueByKey("a501")
            sf.cloudSubCode = Integer.parseInt(sampleConfirmCode ?: "0")
        } else if (result.marsScanSuccess()) {
            var queryResult: Int? = null
            var flag: Int? = null

            val cloudResultCode = result.getValueByKey("8102")
            if (cloudResultCode != null) {
                queryResult = Integer.parseInt(cloudResultCode)
            }

            val cloudFamily = result.getValueByKey("8103")// family
            val cloudFlag = result.getValueByKey("a113")
            val cloudMajorType = result.getValueByKey("8104")
            val cloudMinorType = result.getValueByKey("8105")
            val cloudCategory = result.getValueByKey("a114")
            if (cloudCategory != null) {
                flag = Integer.parseInt(cloudCategory)
            }

            sf.majorType = cloudMajorType
            sf.minorType = cloudMinorType

            //cloud flag is "1" when bit 0 of the decimal flag value is set
            sf.cloudFlag = "0"

            if (cloudFlag != null && cloudFlag.isNotEmpty()) {
                // cloudFlag is parsed as a decimal BigInteger, so values of any length work; "3"
                // sets cloudFlag to "1", while "2" leaves it at "0".
                val cloudFlagInt = BigInteger(cloudFlag)
                if (cloudFlagInt.testBit(0)) {
                    sf.cloudFlag = "1"

                    //it's fake app
                    if (flag != null && flag == -1 && (queryResult != null && queryResult == 400
                                || queryResult != null && queryResult == 300)
                    ) {
                        sf.cloudExtra1 = result.getValueByKey("a110")
                        val cloudExtra = result.getValueByKey("a111")
                        val cloudExtra2 = result.getValueByKey("a112")

                        //the extra values are set only when non-empty
                        if (cloudExtra != null && cloudExtra.length > 0) {
                            sf.cloudExtra2 = cloudExtra
                        }

                        if (cloudExtra2 != null && cloudExtra2.length > 0) {
                            sf.cloudExtra3 = cloudExtra2
                        }
                    } else {
                        // When bit 0 is set but the category is not -1, or the result code is
                        // neither 300 nor 400, flag is reset to 0, so cloudCategoryCode becomes 0
                        // and the Fake verdict below is not chosen. When bit 0 is clear, flag
                        // keeps its parsed value and cloudCategoryCode is not written.
                        flag = 0
                    }

                    sf.cloudCategoryCode = flag
                }
            }

            //try to set cloud verdict
            if (flag == -1) {
                // Trace: a114 "-1", 8102 "400" and a113 "1" keep flag at -1, so the verdict is
                // "family,Fake" instead of the Threat branch; with a113 absent and a114 "-1", flag
                // also stays -1 and gives Fake.
                sf.cloudVerdict = "$cloudFamily,Fake"
            } else if (queryResult != null && queryResult == 400) {
                sf.cloudVerdict = cloudFamily
                // The cloud minor type is split on a literal pipe through the regex "\\|", while
                // the local one is split on commas.
                applyRansomTag(cloudMinorType, sf, "\\|", "$cloudFamily,Threat") { sf, value -> sf.cloudVerdict = value }

            } else if (queryResult != null && queryResult == 300) {
                sf.cloudVerdict = "$cloudFamily,PUA"

                applyRansomTag(cloudMinorType, sf, "\\|", "$cloudFamily,PUA") { sf, value -> sf.cloudVerdict = value }

            } else {
                sf.cloudVerdict = cloudFamily
            }

            sf.marsLeakBitmap = result.getValueByKey("8110")
            sf.cloudInfo = result.getValueByKey("8112")

            //cloud score
            sf.cloudScore = Integer.parseInt(result.getValueByKey("a102") ?: "0")

            sf.cloudStatusCode = 200
            // A success without a result code stores 0.
            sf.cloudResult = queryResult ?: 0
        } else {
            sf.cloudStatusCode = 500
        }
    }

    /**
     * Splits info by the given regex and passes prefix, a comma and the first matching tag to
     * assignor, then stops. With null or empty info, or no match, assignor is never called and the
     * field keeps its earlier value.
     */
    fun applyRansomTag(
        info: String?,
        sf: ScanTarget,
        split: String,
        prefix: String,
        assignor: (sf: ScanTarget, tag: String) -> Unit
    ) {
        if (info != null && info.isNotEmpty()) {
            for (tag in info.split(Regex(split))) {
                if ("RANSOM".contains(tag)) {
                    assignor(sf, prefix + "," + tag)
                    break
                }
            }
        }
    }

    companion object {
        var missingSampleCount = 0
    }
}
