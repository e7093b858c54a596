/*
 * Asks for remote configuration for one device, keyed by its device id.
 */
package com.pelsavio.unified.data.sync.remote.config

data class RemoteConfigSyncRequest(val deviceId: String)
