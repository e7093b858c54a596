package com.pelsavio.unified.data

/**
 * The common base response object that includes:
 * - isSuccess -> The result of this request is success or failed
 * - responseTime -> The response time reported for the request
 */
abstract class CommonResponse {
    /**
     * Setters are private, so only deserialization or subclasses can change these; defaults are
     * false and zero.
     */
    var isSuccess = false
        private set
    var responseTime = 0L
        private set
}
