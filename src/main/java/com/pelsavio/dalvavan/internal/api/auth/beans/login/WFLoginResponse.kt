/*
 * Returned by AuthApi.login; code and message sit beside the nullable Data payload.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.login

data class WFLoginResponse(
    val code: Int?,
    val `data`: Data?,
    val message: String?
)
