/*
 * Implements Options as a connection that does nothing: every callback is empty, the protocol is
 * TCP, both addresses and the SSL engine are null, and the TLS flag is false.
 */
package app.config

import com.pelsavio.tmmsproxy.core.TransportProtocol
import io.netty.handler.codec.http.HttpObject
import java.net.InetSocketAddress
import javax.net.ssl.SSLEngine

open class NoOpConnection : Options {
    companion object {
        /**
         * Declared as a var, so assigning it changes the shared default for every reader.
         */
        var NULL_CONNECTION: Options = NoOpConnection()
    }

    override fun onConnect() {
    }

    override fun onMessage(message: HttpObject?) {
    }

    override fun getProtocol(): TransportProtocol {
        return TransportProtocol.TCP
    }

    override fun getRemoteAddress(): InetSocketAddress? {
        return null
    }

    override fun getLocalAddress(): InetSocketAddress? {
        return null
    }

    override fun onClose() {
    }

    override fun onError(cause: Throwable?) {
    }

    override fun isTls(): Boolean {
        return false
    }

    override fun getSslEngine(): SSLEngine? {
        return null
    }
}
