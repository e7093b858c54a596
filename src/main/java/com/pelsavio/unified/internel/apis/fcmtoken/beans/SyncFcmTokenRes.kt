/*
 * Response of both token calls, where every field is nullable and data is untyped.
 */
package com.pelsavio.unified.internel.apis.fcmtoken.beans

data class SyncFcmTokenRes(
    val data: Any?,
    val message: String?,
    val status: Int?
)
