/*
 * Lets a caller abort a running proxy and read its listening address.
 */
package app.config

import java.net.InetSocketAddress

interface ProxyServerHandle {
    fun abort()
    fun getListenAddress(): InetSocketAddress
}
