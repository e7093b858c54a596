package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// For parent node search some child
// outNodeId:
//   Node Id of the node which meet the search condition.
data class SearchFinder(
    val inNodeId: String?,
    val outNodeId: String,
    val className: String?,
    val matchType: Int,
    val countLimit: Int,
) {
    /**
     * countLimit is kept next to these codes.
     */
    companion object {
        /**
         * matchType codes: 1 needs a full match, 2 allows a partial match.
         */
        const val MATCH_TYPE_FULL = 1
        const val MATCH_TYPE_PARTIAL = 2
    }
}
