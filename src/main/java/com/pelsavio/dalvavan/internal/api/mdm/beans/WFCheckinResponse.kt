/*
 * Check-in result returned by MdmApi.checkin. Every field is nullable, so callers must handle any
 * value being absent.
 */
package com.pelsavio.dalvavan.internal.api.mdm.beans

data class WFCheckinResponse(
    val UDID: String?,
    val did: String?,
    val gid: String?,
    val label: String?,
    val magic: String?,
    val result: String?,
    val svcid: String?,
    val sys: String?,
    val ticket: String?,
    val token: String?,
    val topic: String?,
    val uid: String?,
    val unlock_token: String?
)
