/*
 * Request body carrying a device ID and two tokens, all nullable.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.token

data class TokenOpRequest(
    val device_id: String?,
    val tmms_token: String?,
    val wf_token: String?
)
