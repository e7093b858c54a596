/*
 * Carries a repackaging scan result: originality, the original app's details, and MARS result
 * code, leak and behavior bitmaps, privacy level and timestamp.
 */
package app.scanresult

data class RepackResultInfo(
        val repackIsOriginal: Int,
        val repackOriSHA1: String,
        val repackOriLabel: String,
        val repackOriUrl: String,
        val repackOriWebsite: String,
        val repackOriCategory: Int,
        val repackOriPackageName: String,

        val marsResultCode: Int,
        val marsLeakBitmap: String?,
        val masPrivacyRiskLevel: Int,
        val marsTimestamp: Long,
        val marsBehaviorBitmap: String?)
