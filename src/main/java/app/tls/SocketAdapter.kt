/*
 * Common contract for per-provider TLS socket helpers that set ALPN protocols and read the
 * negotiated one.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

internal interface SocketAdapter {
  fun matchesSocket(sslSocket: SSLSocket): Boolean

  fun isSupported(): Boolean

  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  fun configure(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>,
  )
}
