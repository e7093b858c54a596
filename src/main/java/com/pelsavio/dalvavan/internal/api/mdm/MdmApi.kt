/*
 * Retrofit suspend interface for two device-management endpoints that share token, gid and sys
 * query parameters, with gid defaulting to "3" and sys to "android".
 */
package com.pelsavio.dalvavan.internal.api.mdm

import com.pelsavio.dalvavan.internal.api.auth.beans.login.WFLoginRequest
import com.pelsavio.dalvavan.internal.api.mdm.beans.WFCheckinResponse
import command.CommandResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

interface MdmApi {
    /**
     * Sends the login body. Retrofit leaves out any query parameter whose value is null.
     */
    @PUT("/mdm/checkin")
    suspend fun checkin(
        @Body body: WFLoginRequest,
        @Query("token") token: String?,
        @Query("gid") gid: String? = "3",
        @Query("sys") sys: String? = "android"
    ): WFCheckinResponse

    /**
     * Fetches a command using the same query parameters.
     */
    @GET("/mdm/command")
    suspend fun getCommand(
        @Query("token") token: String?,
        @Query("gid") gid: String? = "3",
        @Query("sys") sys: String? = "android"
    ): CommandResponse

}
