/*
 * Describes a proxied connection: callbacks for connect, each HTTP message, close and error, plus
 * its transport protocol, endpoint addresses, TLS flag and SSL engine.
 */
package app.config

import com.pelsavio.tmmsproxy.core.TransportProtocol
import io.netty.handler.codec.http.HttpObject
import java.net.InetSocketAddress

interface Options : SslEngineSource {
    fun onConnect()

    fun onMessage(message: HttpObject?)

    fun getProtocol(): TransportProtocol

    fun getRemoteAddress(): InetSocketAddress?

    fun getLocalAddress(): InetSocketAddress?

    fun onClose()

    fun onError(cause: Throwable?)

    fun isTls(): Boolean
}
