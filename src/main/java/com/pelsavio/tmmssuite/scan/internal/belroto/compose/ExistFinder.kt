package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// From the parent node, get a existed child
data class ExistFinder(
    val inNodeId: String?,
    val type: Int
)
