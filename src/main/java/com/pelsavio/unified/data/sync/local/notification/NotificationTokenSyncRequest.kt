/*
 * Pairs a device id with an optional Firebase token; platform defaults to android.
 */
package com.pelsavio.unified.data.sync.local.notification

data class NotificationTokenSyncRequest(
    val deviceId: String,
    val firebaseToken: String? = null,
    val platform: String = "android"
)
