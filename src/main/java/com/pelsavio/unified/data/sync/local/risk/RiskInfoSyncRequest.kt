/*
 * Request payload for syncing risk info, holding only the device id.
 */
package com.pelsavio.unified.data.sync.local.risk

data class RiskInfoSyncRequest(val deviceId: String)
