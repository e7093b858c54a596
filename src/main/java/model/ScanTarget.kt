package model

import android.content.pm.PackageInfo
import java.io.File

/**
 * One file or installed package on its way through a scan: what the hosts put in (file, package,
 * source, trigger), what MarsScanner reads back from the engine (local and cloud verdicts, repack
 * and vulnerability keys) and what the post-scan task and the result writers store.
 * The scan code reads several fields under more than one name; those names share one value here.
 */
class ScanTarget {
    var file: File? = null
    var packageInfo: PackageInfo? = null
    var size: Long by ::pendingScanTime
    var scanType: Int = 0
    var priority: Int = 0
    var category: String? = null
    var subCategory: String? = null
    var extraInfo: String? = null
    var isPreinstalled: Boolean = false
    var appName: String = ""
    var appFileType: Int = 0
    var processName: String? = null
    var packageName: String? = null
    var resolvedPackageName: String? = null
    var engineVersion: String? = null
    var patternVersion: String? = null
    var width: Int = 0
    var height: Int = 0
    var pendingScanTime: Long = 0

    /** "Storage" for a file on storage, "ManualScan"/"Installed" for an installed package. */
    var source: String? = null
    var location: String? by ::source
    var origin: String? by ::source
    var scanOrigin: String? by ::source

    /** "RealTimeScan" for a scan on install or on a storage event. */
    var trigger: String? = null
    var scanMode: String? by ::trigger
    var scanMethod: String? by ::trigger

    var rescanned: Boolean = false
    fun setRescan(value: Boolean) {
        rescanned = value
    }

    var scanKey: String? = null
    var rawMarsKey: String? by ::scanKey
    var scanDetail: String? = null
    var scanDuration: Long = 0
    var elapsedTime: Long by ::scanDuration

    var majorType: String? = null
    var minorType: String? = null
    var virusName: String? = null
    var threatName: String? by ::virusName

    var cloudResult: Int = 0
    var resultCode: Int by ::cloudResult
    var cloudStatusCode: Int = 0
    var marsQueryStatus: Int by ::cloudStatusCode
    var cloudSubCode: Int = 0
    var cloudFlag: String? = null
    var cloudExtra1: String? = null
    var cloudExtra2: String? = null
    var cloudExtra3: String? = null
    var cloudCategoryCode: Int? = null
    var cloudVerdict: String? = null
    var cloudDetail: String? by ::marsLeakBitmap
    var cloudInfo: String? = null
    var cloudScore: Int = 0

    // repack (fake app) keys 8201-8210, in the order of app.scanresult.RepackResultInfo
    var isOriginal: Int = 0
    var localRiskLevel: Int by ::isOriginal
    var installState: Int by ::isOriginal
    var originalSha1: String = ""
    var localFamily: String by ::originalSha1
    var installCode: String by ::originalSha1
    var originalLabel: String = ""
    var localMajorType: String by ::originalLabel
    var installVersionCode: String by ::originalLabel
    var originalUrl: String = ""
    var localMinorType: String by ::originalUrl
    var installDuration: String by ::originalUrl
    var originalWebsite: String = ""
    var localSubType: String by ::originalWebsite
    var installReason: String by ::originalWebsite
    var originalCategory: Int = 0
    var localPriority: Int by ::originalCategory
    var installRiskLevel: Int by ::originalCategory
    var originalPkgName: String = ""
    var localVirusName: String by ::originalPkgName
    var installSource: String by ::originalPkgName

    // vulnerability keys 8301-8307, in the order of app.scanresult.VulResultInfo
    var risk: Int = 0
    var extraVersion: Int by ::risk
    var updateCount: Int by ::risk
    var bitmap: String = ""
    var extraDetail: String by ::bitmap
    var updateFirstTime: String by ::bitmap
    var highList: String = ""
    var extraMinorType: String by ::highList
    var updateLastTime: String by ::highList
    var mediumList: String = ""
    var extraSubType: String by ::mediumList
    var updateLevel: String by ::mediumList
    var lowList: String = ""
    var extraFamily: String by ::lowList
    var updateReason: String by ::lowList

    // the mars (privacy) result shared by both records; its leak bitmap is the cloud answer's 8110
    // (MarsScanner's cloudDetail), which PostScanTask splits with the bitmap pattern
    var marsResultCode: Int = 0
    var localScanState: Int by ::marsResultCode
    var marsLeakBitmap: String? = null
    var leakBitmap: String? by ::marsLeakBitmap
    var marsPrivacyRiskLevel: Int = 0
    var privacyRiskLevel: Int by ::marsPrivacyRiskLevel
    var marsBehaviorBitmap: String? = null
    var leakSource: String? by ::marsBehaviorBitmap
}
