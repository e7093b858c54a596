package com.pelsavio.tmmssuite.scan.internal.belroto.compose

// From the parent node, display the result of the node.
data class ResultFinder(val inNodeId: String?, val type: Int) {
    companion object {
        /**
         * Result type codes: 1 reports the name, 2 reports the dev.
         */
        const val RESULT_TYPE_NAME = 1
        const val RESULT_TYPE_DEV = 2
    }
}
