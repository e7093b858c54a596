/*
 * Immutable value pairing an optional source node id with an integer type.
 */
package com.pelsavio.tmmssuite.scan.internal.belroto.compose

data class CDNotNullFinder(
    val inNodeId: String?,
    val type: Int,

)
