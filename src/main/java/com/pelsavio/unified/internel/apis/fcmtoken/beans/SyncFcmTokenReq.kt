/*
 * Request body for both token calls: only device_id and product_id are required, and platform
 * defaults to android.
 */
package com.pelsavio.unified.internel.apis.fcmtoken.beans

data class SyncFcmTokenReq(
    val device_id: String,
    val product_id: String,
    val account_id: String? = null,
    val clp_id: String? = null,
    val firebase_token: String? = null,
    val platform: String? = "android"
)
