package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// For parent node contains some component.
// contains:
//   Criterion to satisfy.
data class CDContainFinder(
    val inNodeId: String?,
    val contains: String?,
    val type: Int
) {
    companion object {
        /**
         * Placeholder in contains that stands for the app name rather than literal text.
         */
        const val CONTAINS_APP_NAME = "__app_name__"
    }
}
