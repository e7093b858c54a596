package app.storage

import android.content.Context
import agent.core.AppSettings
import com.pelsavio.tmmssuite.scan.internal.ScanSettings

/**
 * Whether the device may run the malware scan now (the policy's virus-scan switch) and whether a
 * scan is still owed from a pattern update that arrived while it could not run. XdrApp sets it up
 * at start.
 */
class ScanFeatureManager private constructor() {

    /** The policy allows the malware scan. */
    val isSupported: Boolean
        get() = AppSettings.sPolicyConfig.isVirusScanEnabled()

    /** A pattern update asked for a scan that was put off (ScanSettings.isScanDelayedAfterPatternUpdate). */
    fun isScanPending(): Boolean = ScanSettings.isScanDelayedAfterPatternUpdate

    companion object {
        @Volatile
        private var instance: ScanFeatureManager? = null

        @JvmStatic
        fun init(context: Context) {
            instance = ScanFeatureManager()
        }

        @JvmStatic
        fun get(): ScanFeatureManager = instance ?: throw IllegalStateException("ScanFeatureManager.init was not called")

        @JvmStatic
        fun getInstance(): ScanFeatureManager = get()
    }
}
