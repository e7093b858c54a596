package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// For parent node get indexed child
data class IndexFinder(
    val inNodeId: String?,
    val outNodeId: String,
    val index: Int
)
