/*
 * Response of the refresh call, wrapping a nullable TokenInfo with a message and a status.
 */
package com.pelsavio.unified.internel.apis.tmmstoken.beans

data class RefreshTmmsTokenRes(
    val data: TokenInfo?,
    val message: String?,
    val status: Int?
)
