/*
 * Adapts Conscrypt sockets for ALPN through the static Conscrypt API. Its shared factory matches a
 * socket only when the Conscrypt platform is supported and the socket is a Conscrypt socket.
 * configure turns on session tickets and sets the protocol names; getSelectedProtocol reads the
 * negotiated protocol.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.conscrypt.Conscrypt
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform

internal class ConscryptSocketAdapter : SocketAdapter {
  override fun matchesSocket(sslSocket: SSLSocket) = Conscrypt.isConscrypt(sslSocket)

  override fun isSupported() = ConscryptPlatform.isSupported

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
    if (matchesSocket(sslSocket)) Conscrypt.getApplicationProtocol(sslSocket) else null

  override fun configure(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    if (matchesSocket(sslSocket)) {
      // Session tickets are enabled along with ALPN, and only on matching sockets; other sockets
      // are left untouched.
      Conscrypt.setUseSessionTickets(sslSocket, true)
      Conscrypt.setApplicationProtocols(
        sslSocket,
        Platform.alpnProtocolNames(protocols).toTypedArray(),
      )
    }
  }

  companion object {
    private val factory: SocketAdapterDelegate.AdapterFactory =
      object : SocketAdapterDelegate.AdapterFactory {
        override fun matchesSocket(sslSocket: SSLSocket): Boolean =
          ConscryptPlatform.isSupported &&
            Conscrypt.isConscrypt(sslSocket)

        override fun createDelegate(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()
      }

    internal fun buildFactory() = factory
  }
}
