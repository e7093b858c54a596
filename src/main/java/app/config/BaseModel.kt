/*
 * Captures a proxied client's socket address and, when its connection has an SSL engine, that
 * engine's TLS session.
 */
package app.config

import org.littleshoot.proxy.impl.ClientToProxyConnection as Host
import java.net.InetSocketAddress
import javax.net.ssl.SSLSession

open class BaseModel(clientConnection: Host) {
    val clientAddress: InetSocketAddress = clientConnection.clientAddress
    val clientSession: SSLSession? = clientConnection.sslEngine?.session
}
