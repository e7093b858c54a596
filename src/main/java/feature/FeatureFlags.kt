package feature

import android.content.pm.PackageManager
import app.zenderen.GlobalState
import com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap.MarsBitmapPatternParser
import java.io.File
import java.math.BigInteger

/**
 * Scan-module switches and the privacy-bitmap helpers shared by the scan writers, the repositories
 * and the privacy detail screen.
 */
object FeatureFlags {

    /** True once the scan module is loaded: database writes then run on the IO dispatcher. */
    @JvmStatic
    @Volatile
    var isEnabled = false
        private set

    @JvmStatic
    fun load() {
        isEnabled = true
    }

    /** App-private folders of other apps (Android/data, Android/obb) are not walked. */
    @JvmStatic
    fun isExcluded(file: File): Boolean {
        val path = file.absolutePath
        return path.contains("/Android/data/") || path.endsWith("/Android/data") ||
                path.contains("/Android/obb/") || path.endsWith("/Android/obb")
    }

    /**
     * Splits a hex leak bitmap into "name@description" items joined by "|", one builder per level
     * of the privacy pattern: high (3), medium (2), low (1).
     */
    @JvmStatic
    fun collectPrivacyLevels(leakBitmap: String?, high: StringBuilder, medium: StringBuilder, low: StringBuilder) {
        if (leakBitmap.isNullOrEmpty()) return
        val bits = try {
            BigInteger(leakBitmap.removePrefix("0x").removePrefix("0X"), 16)
        } catch (e: NumberFormatException) {
            return
        }
        val items = synchronized(MarsBitmapPatternParser.privacyItems) { MarsBitmapPatternParser.privacyItems.toList() }
        for (item in items) {
            val mask = item.number ?: continue
            if (mask.signum() == 0 || bits.and(mask) != mask) continue
            val sb = when (item.securityLevel) {
                3 -> high
                2 -> medium
                1 -> low
                else -> continue
            }
            if (sb.isNotEmpty()) sb.append('|')
            sb.append(item.name).append('@').append(item.description)
        }
    }

    @JvmStatic
    fun splitPrivacyLevels(leakBitmap: String?, high: StringBuilder, medium: StringBuilder, low: StringBuilder) =
        collectPrivacyLevels(leakBitmap, high, medium, low)

    @JvmStatic
    fun splitEntries(leakBitmap: String?, high: StringBuilder, medium: StringBuilder, low: StringBuilder) =
        collectPrivacyLevels(leakBitmap, high, medium, low)

    /** The privacy risk level: 3 with any high item, else 2 with a medium one, else 1 with a low one, else 0. */
    @JvmStatic
    fun computeRiskScore(high: String, medium: String, low: String): Int = when {
        high.isNotEmpty() -> 3
        medium.isNotEmpty() -> 2
        low.isNotEmpty() -> 1
        else -> 0
    }

    @JvmStatic
    fun calcLevel(high: String, medium: String, low: String): Int = computeRiskScore(high, medium, low)

    /** The cloud verdict when the cloud query answered (status 200) with one, else the local virus name. */
    @JvmStatic
    fun resolveVirusName(cloudStatusCode: Int, cloudVerdict: String?, localVirusName: String?): String? =
        if (cloudStatusCode == 200 && !cloudVerdict.isNullOrEmpty()) cloudVerdict else localVirusName

    /** The label the package manager shows for an installed package, or null. */
    @JvmStatic
    fun getAppLabel(packageName: String?): String? {
        val pm = GlobalState.context?.packageManager ?: return null
        if (packageName.isNullOrEmpty()) return null
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
