/*
 * Exposes SettingsApi as getters and setters over the internal ScanSettings preferences. They are
 * imported as ScanPreferences because this object shares their simple name. Each setter writes one
 * preference and each getter reads one, with nothing cached here.
 */
package app.scan

import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption
import com.pelsavio.tmmssuite.scan.internal.ScanSettings as ScanPreferences
import app.scan.api.SettingsApi

object ScanSettings : SettingsApi {

    override fun setProtectionLevel(value: ProtectionLevel?) {
        // `value ?: return` leaves before assigning, so setProtectionLevel(null) keeps the stored
        // level; the same holds for setSdCardScanOption.
        ScanPreferences.protectionLevel = value ?: return
    }

    override fun setRealtimeEnabled(enabled: Boolean) {
        ScanPreferences.isRealtimeScan = enabled
    }

    override fun getSdCardScanOption(): SdCardScanOption? = ScanPreferences.sdCardScanOption

    /**
     * Reads isAutoScanByValidUpdate, the preference setAppScanEnabled writes.
     */
    override fun isPrivacyEnabled(): Boolean = ScanPreferences.isAutoScanByValidUpdate

    override fun getProtectionLevel(): ProtectionLevel? = ScanPreferences.protectionLevel

    override fun setAppScanEnabled(flag: Boolean) {
        ScanPreferences.isAutoScanByValidUpdate = flag
    }

    override fun isRealtimeEnabled(): Boolean = ScanPreferences.isRealtimeScan

    /**
     * Any Long is stored, zero or negative included; no range check is made.
     */
    override fun setAutoUpdateInterval(interval: Long) {
        ScanPreferences.autoUpdateInterval = interval
    }

    override fun getAutoUpdateInterval(): Long = ScanPreferences.autoUpdateInterval

    override fun setSdCardScanOption(value: SdCardScanOption?) {
        ScanPreferences.sdCardScanOption = value ?: return
    }

    /**
     * Reads isAutoUpdate, which setAutoUpdateEnabled writes.
     */
    override fun isAutoScanEnabled(): Boolean = ScanPreferences.isAutoUpdate

    /**
     * Reads isSdCardScan, which setSdCardScanEnabled writes.
     */
    override fun isNotificationEnabled(): Boolean = ScanPreferences.isSdCardScan

    override fun setSdCardScanEnabled(enabled: Boolean) {
        ScanPreferences.isSdCardScan = enabled
    }

    /**
     * Reads isScanDelayedAfterPatternUpdate, which setNotifyEnabled writes.
     */
    override fun isWifiScanEnabled(): Boolean = ScanPreferences.isScanDelayedAfterPatternUpdate

    override fun setNotifyEnabled(level: Boolean) {
        ScanPreferences.isScanDelayedAfterPatternUpdate = level
    }

    override fun setAutoUpdateEnabled(enabled: Boolean) {
        ScanPreferences.isAutoUpdate = enabled
    }

    override fun setWebScanEnabled(flag: Boolean) {
        // Stored as the flag says
        ScanPreferences.isExtraVulScanEnabled = flag
    }

    override fun setSmsScanEnabled(scan: Boolean) {
        ScanPreferences.isExtraRepackScanEnabled = scan
    }
}
