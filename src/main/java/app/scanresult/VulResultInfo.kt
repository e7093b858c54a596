/*
 * Carries a vulnerability scan result: risk, bitmap, high, medium and low lists, plus the same
 * MARS fields as repack results.
 */
package app.scanresult

data class VulResultInfo(
        val vulRisk: Int,
        val vulBitmap: String,
        val vulHighList: String,
        val vulMediumList: String,
        val vulLowList: String,

        val marsResultCode: Int,
        val marsLeakBitmap: String?,
        val masPrivacyRiskLevel: Int,
        val marsTimestamp: Long,
        val marsBehaviorBitmap: String?)
