/*
 * Callback supplying an optional Android proxy per code and name, plus optional headers.
 */
package net.ixletra.callbacks

import android.net.ProxyInfo

interface ProxyResolver {
    fun resolveProxy(code: Int, name: String): ProxyInfo?
    val headers: Map<Any, Any>?
}
