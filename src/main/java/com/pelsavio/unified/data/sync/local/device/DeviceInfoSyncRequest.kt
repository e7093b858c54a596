/*
 * Request payload for syncing device info, identified solely by a device id.
 */
package com.pelsavio.unified.data.sync.local.device

data class DeviceInfoSyncRequest(
    val deviceId: String
)
