/*
 * Exception type for proxy start failures whose toString shows only its message.
 */
package com.pelsavio.pacproxy.exception

class ProxyStartException(msg: String) : Exception(msg) {
    override fun toString(): String = "ProxyStartException($message)"
}
