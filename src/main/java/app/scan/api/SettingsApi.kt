/*
 * Declares read and write access to protection settings: on/off switches for realtime, app, web,
 * SMS, Wi-Fi, SD card, auto-update and notification features, the auto-update interval, the
 * protection level and the SD card scan option. The level and option getters and setters use
 * nullable values.
 */
package app.scan.api

import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption

interface SettingsApi {
    fun getAutoUpdateInterval(): Long
    fun isAutoScanEnabled(): Boolean
    fun setAutoUpdateInterval(interval: Long)
    fun setAppScanEnabled(enabled: Boolean)
    fun isPrivacyEnabled(): Boolean
    fun isRealtimeEnabled(): Boolean
    fun getProtectionLevel(): ProtectionLevel?
    fun setRealtimeEnabled(enabled: Boolean)
    fun setAutoUpdateEnabled(enabled: Boolean)
    fun setWebScanEnabled(enabled: Boolean)
    fun getSdCardScanOption(): SdCardScanOption?
    fun setNotifyEnabled(enabled: Boolean)
    fun isNotificationEnabled(): Boolean
    fun isWifiScanEnabled(): Boolean
    fun setProtectionLevel(level: ProtectionLevel?)
    fun setSmsScanEnabled(enabled: Boolean)
    fun setSdCardScanOption(option: SdCardScanOption?)
    fun setSdCardScanEnabled(enabled: Boolean)
}
