/*
 * Token payload inside TokenOpResponse; its token may be null.
 */
package com.pelsavio.dalvavan.internal.api.auth.beans.token

data class Data(
    val tmms_token: String?
)
