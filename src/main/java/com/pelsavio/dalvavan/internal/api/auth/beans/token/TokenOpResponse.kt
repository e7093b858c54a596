/*
 * Token operation result: code, message and Data payload, each nullable.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.token

data class TokenOpResponse(
    val code: Int?,
    val data: Data?,
    val message: String?
)
