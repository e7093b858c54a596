/*
 * Resolves a host and port to a socket address, or throws UnknownHostException.
 */
package app.config

import java.net.InetSocketAddress
import java.net.UnknownHostException

interface HostResolver {
    @Throws(UnknownHostException::class)
    fun resolve(host: String, port: Int): InetSocketAddress
}
