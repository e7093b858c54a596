package model

import android.content.pm.PackageInfo
import java.io.File

/**
 * One file or installed package on its way through a scan: what the hosts put in (file, package,
 * source, trigger), what MarsScanner reads back from the engine (local and cloud verdicts, repack
 * and vulnerability keys) and what the post-scan task and the result writers store.
 */
class ScanTarget {
    var file: File? = null
    var packageInfo: PackageInfo? = null
    var size: Long = 0
    var scanType: Int = 0
    var priority: Int = 0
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

    /** Where the target is: "Storage" for a file on storage, "Installed" for an installed package. */
    var source: String? = null

    /** How it is scanned: "ManualScan", or "RealTimeScan" for a scan on install or on a storage event. */
    var trigger: String? = null

    var rescanned: Boolean = false
    fun setRescan(value: Boolean) {
        rescanned = value
    }

    var scanKey: String? = null
    var scanDetail: String? = null
    var scanDuration: Long = 0

    var majorType: String? = null
    var minorType: String? = null
    var virusName: String? = null

    var cloudResult: Int = 0
    var cloudStatusCode: Int = 0
    var cloudSubCode: Int = 0
    var cloudFlag: String? = null
    var cloudExtra1: String? = null
    var cloudExtra2: String? = null
    var cloudExtra3: String? = null
    var cloudCategoryCode: Int? = null
    var cloudVerdict: String? = null
    var cloudInfo: String? = null
    var cloudScore: Int = 0

    // repack (fake app) keys 8201-8210, in the order of app.scanresult.RepackResultInfo
    var isOriginal: Int = 0
    var originalSha1: String = ""
    var originalLabel: String = ""
    var originalUrl: String = ""
    var originalWebsite: String = ""
    var originalCategory: Int = 0
    var originalPkgName: String = ""

    // vulnerability keys 8301-8307, in the order of app.scanresult.VulResultInfo
    var risk: Int = 0
    var bitmap: String = ""
    var highList: String = ""
    var mediumList: String = ""
    var lowList: String = ""

    // the mars (privacy) result shared by both records; its leak bitmap is the cloud answer's 8110,
    // which PostScanTask splits with the bitmap pattern
    var marsResultCode: Int = 0
    var marsLeakBitmap: String? = null
    var marsPrivacyRiskLevel: Int = 0
    var marsBehaviorBitmap: String? = null
}
