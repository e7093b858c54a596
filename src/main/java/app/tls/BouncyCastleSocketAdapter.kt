/*
 * Adapts BouncyCastle JSSE sockets for ALPN negotiation. Its shared factory accepts a socket only
 * when the BouncyCastle platform is supported and the socket is a BCSSLSocket, and then creates an
 * adapter for it. configure writes the ALPN protocol names into the socket parameters, and
 * getSelectedProtocol reads back the negotiated one.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform

internal class BouncyCastleSocketAdapter : SocketAdapter {
  override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // This cast is unchecked, so callers must pass a BCSSLSocket or a ClassCastException is
    // thrown.
    val socket = sslSocket as BCSSLSocket
    return when (val protocol = socket.applicationProtocol) {
      // An empty or missing negotiated protocol both become null, meaning no ALPN result.
      null, "" -> null
      else -> protocol
    }
  }

  override fun configure(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    if (matchesSocket(sslSocket)) {
      val socket = sslSocket as BCSSLSocket
      // The parameters are read, changed and written back through the setter so the new ALPN list
      // is applied to the socket.
      val parameters = socket.parameters
      parameters.applicationProtocols =
        Platform.alpnProtocolNames(protocols).toTypedArray()
      socket.parameters = parameters
    }
  }

  companion object {
    /**
     * A single shared factory, returned by every buildFactory call.
     */
    private val factory: SocketAdapterDelegate.AdapterFactory =
      object : SocketAdapterDelegate.AdapterFactory {
        override fun matchesSocket(sslSocket: SSLSocket): Boolean =
          BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

        override fun createDelegate(sslSocket: SSLSocket): SocketAdapter = BouncyCastleSocketAdapter()
      }

    internal fun buildFactory(): SocketAdapterDelegate.AdapterFactory = factory
  }
}
