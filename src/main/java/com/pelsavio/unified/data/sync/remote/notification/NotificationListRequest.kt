/*
 * Request body that carries only the device id for a notification list query.
 */
package com.pelsavio.unified.data.sync.remote.notification

data class NotificationListRequest(
    val deviceId: String
)
