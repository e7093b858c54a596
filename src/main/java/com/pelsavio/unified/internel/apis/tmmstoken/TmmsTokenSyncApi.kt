/*
 * Retrofit call that posts only an Authorization header, with no body, and decodes a
 * RefreshTmmsTokenRes.
 */
package com.pelsavio.unified.internel.apis.tmmstoken

import com.pelsavio.unified.internel.apis.tmmstoken.beans.RefreshTmmsTokenRes
import retrofit2.http.Header
import retrofit2.http.POST

interface TmmsTokenSyncApi {

    @POST("/TODO")
    suspend fun refreshToken(@Header("Authorization") token: String):RefreshTmmsTokenRes
}
