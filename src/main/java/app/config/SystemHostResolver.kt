/*
 * Resolves host names through InetAddress.getByName, so literal IP strings need no lookup and
 * failures throw UnknownHostException.
 */
package app.config

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException

class SystemHostResolver : HostResolver {
    @Throws(UnknownHostException::class)
    override fun resolve(host: String, port: Int): InetSocketAddress {
        return InetSocketAddress(InetAddress.getByName(host), port)
    }
}
