package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// For parent node get direct child
data class ChildFinder(
    val inNodeId: String?,  // Node Id from which a direct child will be got.
    val outNodeId: String,
    val index: Int // Child index of the parent node.
)
