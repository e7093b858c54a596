/*
 * Holds the remote configuration returned for a device: server and help addresses, extra log info,
 * grouped settings for app scans, VPN, Wi-Fi checks, device scans and user operations, plus two
 * support flags.
 */
package com.pelsavio.unified.data.sync.remote.config

import com.pelsavio.unified.data.CommonResponse
import com.pelsavio.unified.data.sync.remote.config.items.AppScanConfig
import com.pelsavio.unified.data.sync.remote.config.items.DeviceScanConfig
import com.pelsavio.unified.data.sync.remote.config.items.UserOpConfig
import com.pelsavio.unified.data.sync.remote.config.items.VpnConfig
import com.pelsavio.unified.data.sync.remote.config.items.WifiCheckConfig

/**
 * The first five fields are required; the rest default to freshly built config objects or false,
 * so callers may omit them. Extending CommonResponse adds isSuccess and responseTime, whose
 * setters are private to that base class.
 */
data class RemoteConfigSyncResponse(
    val wtpBlockPageServer: String,
    val helpUrl: String,
    val appScanConfig: AppScanConfig,
    val vpnConfig: VpnConfig,
    val logExtraBaseInfo: String,
    val wifiCheckConfig: WifiCheckConfig = WifiCheckConfig(),
    val deviceScanConfig: DeviceScanConfig = DeviceScanConfig(),
    val isLdpSupported: Boolean = false,
    val userOpConfig: UserOpConfig = UserOpConfig(),
    val isA11ySupported: Boolean = false
) : CommonResponse()
