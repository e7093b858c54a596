/*
 * Three boolean switches for Wi-Fi-related checks, each false when omitted.
 */
package com.pelsavio.unified.data.sync.remote.config.items

data class WifiCheckConfig(
    val needCheckWifi: Boolean = false,
    val needCheckUnsafeWifi: Boolean = false,
    val needCheckNetworkDecryption: Boolean = false
)
