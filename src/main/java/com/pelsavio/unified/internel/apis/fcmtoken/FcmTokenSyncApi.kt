/*
 * Retrofit declaration of two suspend calls to the same token endpoint: POST registers a device's
 * push token and DELETE removes it. Both send an Authorization header and a SyncFcmTokenReq body,
 * and decode a SyncFcmTokenRes.
 */
package com.pelsavio.unified.internel.apis.fcmtoken

import com.pelsavio.unified.internel.apis.fcmtoken.beans.SyncFcmTokenReq
import com.pelsavio.unified.internel.apis.fcmtoken.beans.SyncFcmTokenRes
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST

interface FcmTokenSyncApi {
    @POST("public/ami/api/v1/raven/mobile/token")
    suspend fun syncToken(@Header("Authorization") token: String, @Body syncTokenReq: SyncFcmTokenReq): SyncFcmTokenRes

    @HTTP(method = "DELETE", path = "public/ami/api/v1/raven/mobile/token", hasBody = true)
    suspend fun deleteToken(@Header("Authorization") token: String, @Body syncTokenReq: SyncFcmTokenReq): SyncFcmTokenRes

}
