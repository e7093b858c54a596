package com.pelsavio.pacproxy

/**
 * Receives either a port or an exception from a start attempt.
 */
interface ProxyReadyCallback {

    /**
     * callback for proxy ready,
     * if port is NULL , means proxy is not working
     */
    fun onResult(port: Int?, exception: Exception?)

}
