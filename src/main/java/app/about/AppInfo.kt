/*
 * Holds process-wide build flags, screen toggles and an application context, and turns a packed
 * version code into a dotted version string. The URL getters read string resources through
 * appContext, so it must be assigned before any of them is called, while the version getters only
 * need formatVersion.
 */
package app.about

import android.content.Context
import com.pelsavio.entsecurity.R
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

open class AppInfo {
    companion object {
        @JvmField
        var debugMode: Boolean = false
        @JvmField
        var releaseMode: Boolean = false
        @JvmField
        var versionSuffix: String? = null

        // Which scan and protection screens this build shows (SecurityFragment, ScanSettingActivity):
        // all of them; ScanSettingActivity still hides its list while the licence is invalid only
        // when showScanSettings is off.
        @JvmField
        var showScanDetails: Boolean = true
        @JvmField
        var showScanSettings: Boolean = true
        @JvmField
        var showProtectionSettings: Boolean = true

        /**
         * As lateinit, reading it before assignment throws UninitializedPropertyAccessException,
         * which the resource-based URL getters would raise.
         */
        lateinit var appContext: Context

        @JvmField
        val initialized = AtomicBoolean(false)
        @JvmField
        var tabNames = arrayOf("main", "vpn", "remote")

        // Decodes a version code into "major.minor.patch.build", e.g. 2001182 -> "0.2.0.1182"
        @JvmStatic
        fun formatVersion(versionCode: Int): String {
            var ver: Int = versionCode
            // The four low digits form the build, then one digit each gives patch, minor and
            // major; 2001182 leaves 1182, then 200 gives patch 0, minor 0, major 2, so
            // "2.0.0.1182". Higher digits are dropped.
            var ver0 = ver % 10000
            ver = ver / 10000
            val ver1 = ver % 10
            ver = ver / 10
            val ver2 = ver % 10
            val ver3 = ver / 10 % 10
            // %04d pads the build, so code 10005 yields "0.0.1.0005".
            return String.format(Locale.ENGLISH, "%d.%d.%d.%04d", ver3, ver2, ver1, ver0)
        }

        @JvmStatic
        fun getThirdPartyInfoUrl(): String {
            // Points at a bundled asset page rather than a string resource, so it does not need
            // appContext.
            return "file:///android_asset/3plinfo.html"
        }

        @JvmStatic
        fun getDcnUrl(): String {
            return appContext.getString(R.string.dcn_url)
        }

        @JvmStatic
        fun getEulaUrl(): String {
            return appContext.getString(R.string.eula_url)
        }

        @JvmStatic
        fun getPrivacyUrl(): String {
            return appContext.getString(R.string.privacy_url)
        }

        @JvmStatic
        fun getVersion(): String {
            // The code is fixed, so this always returns "2.0.0.1182".
            return formatVersion(2001182)
        }

        @JvmStatic
        fun getFullVersion(): String {
            var version = getVersion()
            if (!"pro".equals("pro", true)) {
                version = "$version (pro)"
            }
            return version
        }
    }
}
