/*
 * Holds the single non-null token string carried inside a refresh response.
 */
package com.pelsavio.unified.internel.apis.tmmstoken.beans

data class TokenInfo(
    val token: String
)
