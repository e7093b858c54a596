/*
 * Nested in Data as wf_resp; all seven fields are nullable, so callers must null-check each before
 * use.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.login

data class WfResp(
    val `allow_config_mdm_settings`: Boolean?,
    val `gid`: Int?,
    val `mobileconfig`: String?,
    val `status`: Int?,
    val `status_desc`: String?,
    val `token`: String?,
    val `uid`: String?
)
