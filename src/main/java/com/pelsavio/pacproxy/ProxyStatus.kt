package com.pelsavio.pacproxy

/**
 * Lifecycle state published by the proxy manager through its status LiveData.
 */
enum class ProxyStatus {
    /**
     * Proxy is running now
     */
    ON,
    /**
     * Proxy shutdown
     */
    OFF,

    /**
     * error while processing
     */
    PROCESS_ERR,

    /**
     * Others error
     */
    ERR
}
