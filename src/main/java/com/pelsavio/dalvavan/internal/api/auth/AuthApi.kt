/*
 * Declares the authentication calls as suspend Retrofit POST endpoints for login, logout and token
 * refresh. Logout and refresh share one request type and one response type.
 */
package com.pelsavio.dalvavan.internal.api.auth

import com.pelsavio.dalvavan.internal.api.auth.beans.login.WFLoginRequest
import com.pelsavio.dalvavan.internal.api.auth.beans.login.WFLoginResponse
import com.pelsavio.dalvavan.internal.api.auth.beans.token.TokenOpRequest
import com.pelsavio.dalvavan.internal.api.auth.beans.token.TokenOpResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    /**
     * The path has no leading slash, so Retrofit resolves it relative to the path of the
     * configured base URL.
     */
    @POST("ui/ms/wf/auth")
    suspend fun login(@Body wfLoginRequest: WFLoginRequest): WFLoginResponse

    @POST("ui/ms/wf/auth/logout")
    suspend fun logout(@Body tokenOpRequest: TokenOpRequest): TokenOpResponse

    @POST("ui/ms/wf/auth/token/refresh")
    suspend fun refreshTmmsToken(@Body tokenOpRequest: TokenOpRequest): TokenOpResponse
}
