/*
 * Holds the login payload nested in WFLoginResponse; every field is nullable.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.login

data class Data(
    val tmms_server_base_address: String?,
    val tmms_token: String?,
    val wf_resp: WfResp?
)
