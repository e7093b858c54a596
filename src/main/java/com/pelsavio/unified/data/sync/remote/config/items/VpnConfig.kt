/*
 * Holds VPN settings as read-only properties.
 */
package com.pelsavio.unified.data.sync.remote.config.items

/**
 * isVpnAutoReconnect, isVpnAlwaysOn and supportApps have no default and must be given; supportApps
 * may be null.
 */
data class VpnConfig(
    val isVpnSupported:Boolean = false,
    val isVpnStartWithAllowMode:Boolean = true,
    val isVpnAutoReconnect:Boolean,
    val isVpnAlwaysOn:Boolean,
    val supportApps:Collection<String>?,
    val isVpnBlockEncryptedDns: Boolean = false,
    val isZtsaSupported: Boolean = false
)
