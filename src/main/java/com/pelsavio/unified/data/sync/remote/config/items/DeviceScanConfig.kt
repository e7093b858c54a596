/*
 * Holds on/off switches for device checks.
 */
package com.pelsavio.unified.data.sync.remote.config.items

/**
 * Every flag defaults to false except needCheckPhoneNumber, so DeviceScanConfig() enables only the
 * phone number check.
 */
data class DeviceScanConfig(
    val needCheckRoot: Boolean = false,
    val needCheckLockScreen: Boolean = false,
    val needCheckUsbDebug: Boolean = false,
    val needCheckDeveloperMode: Boolean = false,
    val needCheckOsOutDate: Boolean = false,
    val needCheckOsSecurityPatch: Boolean = false,
    val needCheckSystemPasswordComplexity: Boolean = false,
    val needCheckPhoneNumber: Boolean = true
)
