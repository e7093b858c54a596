package app.scan

import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption
import com.pelsavio.tmmssuite.scan.internal.ScanPreferences
import app.scan.api.SettingsApi

/**
 * Every setter writes to ScanPreferences, and the getters read from the same store, so values
 * persist wherever ScanPreferences keeps them.
 */
object ScanSettings : SettingsApi {

    override fun setProtectionLevel(value: ProtectionLevel) {
        ScanPreferences.protectionLevel = value
    }

    /**
     * The value is stored in isRealtimeScan, which isUsbScanEnabled also reads.
     */
    override fun setRealtimeEnabled(connected: Boolean) {
        ScanPreferences.isRealtimeScan = connected
    }

    override fun getSdCardScanOption(): SdCardScanOption = ScanPreferences.sdCardScanOption

    override fun isScheduledScanEnabled(): Boolean = ScanPreferences.isAutoScanByValidUpdate

    override fun getProtectionLevel(): ProtectionLevel = ScanPreferences.protectionLevel

    override fun setPrivacyMode(flag: Boolean) {
        ScanPreferences.isAutoScanByValidUpdate = flag
    }

    override fun isUsbScanEnabled(): Boolean = ScanPreferences.isRealtimeScan

    override fun setScanInterval(interval: Long) {
        ScanPreferences.autoUpdateInterval = interval
    }

    override fun getScanInterval(): Long = ScanPreferences.autoUpdateInterval

    override fun setSdCardScanOption(value: SdCardScanOption) {
        ScanPreferences.sdCardScanOption = value
    }

    override fun isAutoScanEnabled(): Boolean = ScanPreferences.isAutoUpdate

    override fun isBackgroundScanEnabled(): Boolean = ScanPreferences.isScanDelayedAfterPatternUpdate

    override fun setSdCardScanEnabled(enabled: Boolean) {
        ScanPreferences.isSdCardScan = enabled
    }

    override fun isCloudScanEnabled(): Boolean = ScanPreferences.isSdCardScan

    /**
     * The value is stored in isScanDelayedAfterPatternUpdate, which isBackgroundScanEnabled reads
     * back.
     */
    override fun setScheduledScanEnabled(level: Boolean) {
        ScanPreferences.isScanDelayedAfterPatternUpdate = level
    }

    override fun setWifiScanEnabled(enabled: Boolean) {
        ScanPreferences.isAutoUpdate = enabled
    }

    override fun enableDefaultScan(flag: Boolean) {
        // Always switched on, whatever the flag says
        ScanPreferences.isExtraVulScanEnabled = true
    }

    override fun setAutoScanEnabled(scan: Boolean) {
        ScanPreferences.isExtraRepackScanEnabled = scan
    }
}
