/*
 * Holds scan and update preferences as one process-wide object. Most properties read or write a
 * named MMKV store on each access, so their values persist across restarts, while a few plain
 * fields live only in memory. Getters return a default when a key is absent. The two enum
 * properties store the enum's value number and map it back on read, falling back to a fixed choice
 * for any unknown number.
 */
package com.pelsavio.tmmssuite.scan.internal

import com.tencent.mmkv.MMKV
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption

object ScanSettings {
    /**
     * Opened once, when the object is first touched. The !! throws NullPointerException if MMKV
     * returns no instance, and the object then cannot be used at all.
     */
    private val kvStore = MMKV.mmkvWithID(
            "scan_kv_settings"
    )!!

    /**
     * This field and the two below are never written to kvStore, so they start at their initial
     * values in each new process.
     */
    var patternVersion: String? = null

    @JvmStatic
    var isFirstRun: Boolean = false

    var isScanRunning: Boolean = false

    @JvmStatic
    var isRealtimeScan: Boolean
        get() = kvStore.decodeBool("is_realtime_scan", true)
        set(enabled) { kvStore.encode("is_realtime_scan", enabled) }

    @JvmStatic
    var isSdCardScan: Boolean
        get() = kvStore.decodeBool("is_sd_card_scan", false)
        set(enabled) { kvStore.encode("is_sd_card_scan", enabled) }

    @JvmStatic
    var sdCardScanOption: SdCardScanOption
        get() {
            val value = kvStore.decodeInt("sd_card_scan_option")
            // A stored number that equals neither option's value falls back to ONLY_APKS, so the
            // getter never fails on unexpected data.
            return when (value) {
                SdCardScanOption.ALL_FILES.value -> SdCardScanOption.ALL_FILES
                SdCardScanOption.ONLY_APKS.value -> SdCardScanOption.ONLY_APKS
                else -> SdCardScanOption.ONLY_APKS
            }
        }

        set(option) { kvStore.encode(
                "sd_card_scan_option",
                option.value
        ) }

    @JvmStatic
    var isAutoUpdate: Boolean
        get() = kvStore.decodeBool("is_auto_update", true)
        set(enable) { kvStore.encode("is_auto_update", enable) }

    /**
     * The default is computed on every read but used only when the key is absent. If
     * Scan.engineCallback.getCallbacks() returns true it is 86,400,000 ms (one day), otherwise
     * 604,800,000 ms (seven days).
     */
    @JvmStatic
    var autoUpdateInterval: Long
        get() = kvStore.decodeLong(
                "auto_update_interval",
                if (Scan.engineCallback.getCallbacks()) {
                    // 1 day
                    24 * 60 * 60 * 1000L
                } else {
                    // 7 days
                    7 * 24 * 60 * 60 * 1000L
                }
        )
        set(value) {
            // Values below 10,000 ms throw IllegalArgumentException before anything is stored, so
            // setting 9,999 leaves the old value in place.
            require(value >= 10000) { "autoUpdateInterval's value cannot less than 10,000, trying to set $value" }
            kvStore.encode("auto_update_interval", value)
        }

    /**
     * No setter in this object writes this key, so the getter returns false until the key holds a
     * value.
     */
    @JvmStatic
    val isAutoUpdateNeedsWifi: Boolean
        get() = kvStore.decodeBool("is_auto_update_needs_wifi", false)

    @JvmStatic
    var isScanDelayedAfterPatternUpdate: Boolean
        get() = kvStore.decodeBool(
                "is_scan_delayed_after_pattern_update",
                false
        )
        set(enable) { kvStore.encode(
                "is_scan_delayed_after_pattern_update",
                enable
        ) }

    @JvmStatic
    var protectionLevel: ProtectionLevel
        get() {
            val value = kvStore.decodeInt("protection_level")
            // Any number that matches none of HIGH, MEDIUM or LOW reads as MEDIUM.
            return when (value) {
                ProtectionLevel.HIGH.value -> ProtectionLevel.HIGH
                ProtectionLevel.MEDIUM.value -> ProtectionLevel.MEDIUM
                ProtectionLevel.LOW.value -> ProtectionLevel.LOW
                else -> ProtectionLevel.MEDIUM
            }
        }
        set(level) { kvStore.encode("protection_level", level.value) }

    /**
     * This and the other plain functions below only read; an absent key reads as true for all
     * three.
     */
    @JvmStatic
    fun isPuaCleanerScan(): Boolean {
        return kvStore.decodeBool("is_pua_cleaner_scan", true)
    }

    @JvmStatic
    fun isLocalScanCacheEnabled(): Boolean {
        return kvStore.decodeBool("is_local_scan_cache_enabled", true)
    }

    @JvmStatic
    var isAutoScanByValidUpdate: Boolean
        get() = kvStore.decodeBool("is_auto_scan_by_valid_update", true)
        set(enabled) { kvStore.encode("is_auto_scan_by_valid_update", enabled) }

    @JvmStatic
    fun isAppPrivacyScan(): Boolean {
        return kvStore.decodeBool("is_app_privacy_scan", true)
    }

    @JvmStatic
    var isExtraVulScanEnabled: Boolean
        get() = kvStore.decodeBool("is_extra_vul_scan_enabled", false)
        set(enabled) { kvStore.encode("is_extra_vul_scan_enabled", enabled) }

    @JvmStatic
    var isExtraRepackScanEnabled: Boolean
        get() = kvStore.decodeBool("is_extra_repack_scan_enabled", false)
        set(enabled) { kvStore.encode("is_extra_repack_scan_enabled", enabled) }

}
