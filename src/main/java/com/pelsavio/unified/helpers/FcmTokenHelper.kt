/*
 * Sends a device's push token to a server through a Retrofit interface that is built once, when
 * the object is constructed. The constructor normalizes the base address and creates syncApi.
 * updateFcmToken then packs the stored identity fields together with the new token and reports
 * whether the reply status equals 1.
 */
package com.pelsavio.unified.helpers

import com.pelsavio.unified.internel.apis.fcmtoken.FcmTokenSyncApi
import com.pelsavio.unified.internel.apis.fcmtoken.beans.SyncFcmTokenReq
import network.RetrofitProvider

class FcmTokenHelper(
    baseAddress: String,
    private val tmmsToken: String,
    private val apiKey: String?,
    private val accountId: String,
    private val productId: String,
    private val deviceId: String
) {
    var syncApi: FcmTokenSyncApi

    init {
        val serverAddress = if (!baseAddress.endsWith("/")) {
            "$baseAddress/"
        } else {
            baseAddress
        }

        val builder = RetrofitProvider(
            productId = productId,
            accountId = accountId,
            apiKey = apiKey
        )

        val mRetrofit = builder.newBuilder().baseUrl(serverAddress).build()
        syncApi = mRetrofit.create(FcmTokenSyncApi::class.java)
    }

    suspend fun updateFcmToken(fcmToken: String): Boolean {
        val auth = "Bearer $tmmsToken"
        val req = SyncFcmTokenReq(
            device_id = deviceId,
            product_id = productId,
            account_id = accountId,
            clp_id = apiKey,
            firebase_token = fcmToken
        )

        // Any status other than 1 yields false, and exceptions from the call reach the caller
        // unhandled.
        return syncApi.syncToken(auth, req).status == 1
    }
}
