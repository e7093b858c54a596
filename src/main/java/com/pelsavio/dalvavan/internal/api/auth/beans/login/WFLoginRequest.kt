/*
 * Body sent by AuthApi.login; every field is nullable and unchecked here.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.login

data class WFLoginRequest(
    val device_id: String?,
    val pscd: String?,
    val sys: String?,
    val wf_api_url: String?
)
