/*
 * Holds two permissions for client-side actions, both false when omitted.
 */
package com.pelsavio.unified.data.sync.remote.config.items

data class UserOpConfig(
    val allowClientTrustApp: Boolean = false,
    val allowClientChangeSecuritySettings: Boolean = false
)
