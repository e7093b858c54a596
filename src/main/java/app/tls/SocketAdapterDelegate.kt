/*
 * Wraps an AdapterFactory and creates the real adapter lazily, on the first socket the factory
 * accepts. That adapter is then cached and reused for every later socket. Until it exists, calls
 * with non-matching sockets return null or do nothing.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

internal class SocketAdapterDelegate(
  private val socketAdapterFactory: AdapterFactory,
) : SocketAdapter {
  private var delegate: SocketAdapter? = null

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = socketAdapterFactory.matchesSocket(sslSocket)

  /**
   * Always true because the support check lives in the factory's matchesSocket.
   */
  override fun isSupported(): Boolean = true

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? = getDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

  override fun configure(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  ) {
    getDelegate(sslSocket)?.configure(sslSocket, hostname, protocols)
  }

  @Synchronized
  fun getDelegate(socket: SSLSocket): SocketAdapter? {
    if (delegate == null && socketAdapterFactory.matchesSocket(socket)) {
      delegate = socketAdapterFactory.createDelegate(socket)
    }
    return delegate
  }

  interface AdapterFactory {
    fun matchesSocket(sslSocket: SSLSocket): Boolean

    fun createDelegate(sslSocket: SSLSocket): SocketAdapter
  }
}
