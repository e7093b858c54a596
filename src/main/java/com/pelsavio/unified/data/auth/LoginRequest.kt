/*
 * Carries login input; only the server base address is required, others default to null.
 */
package com.pelsavio.unified.data.auth

data class LoginRequest(
    val baseServerAddress: String,
    val authLink: String? = null,
    val accountName: String? = null,
    val password: String? = null
)
