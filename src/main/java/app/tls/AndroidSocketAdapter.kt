/*
 * Adapts OkHttp's TLS setup to the Android platform SSL API. The factory returns an adapter only
 * on Android at SDK 29 or later. matchesSocket accepts the platform's sockets. configure turns on
 * session tickets and sets the ALPN protocol names before the handshake, and getSelectedProtocol
 * reads back the negotiated protocol.
 */
package app.tls

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform

@SuppressLint("NewApi")
internal class AndroidSocketAdapter: SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return SSLSockets.isSupportedSocket(sslSocket)
    }

    // An empty protocol means none was negotiated.
    @SuppressLint("NewApi")
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return (sslSocket.applicationProtocol).takeIf { !(it == null || it == "") }
    }

    @SuppressLint("NewApi")
    override fun configure(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        try {
            SSLSockets.setUseSessionTickets(sslSocket, true)
            val sslParameters: SSLParameters = sslSocket.sslParameters
            // SSLParameters is a copy, so the ALPN list takes effect only when the edited object
            // is assigned back on the next line.
            sslParameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
            sslSocket.sslParameters = sslParameters
        }
        catch (e: IllegalArgumentException) {
            // Rethrows as IOException so callers that already handle I/O failures also catch this
            // platform error.
            throw IOException("Android internal error", e)
        }
    }

    override fun isSupported(): Boolean {
        return isAvailable()
    }

    companion object Factory {
        fun newAdapter(): SocketAdapter? = if(this.isAvailable()) AndroidSocketAdapter() else null
        /**
         * SDK 29 is Android 10, the first level with android.net.ssl.SSLSockets.
         */
        fun isAvailable(): Boolean = Platform.isAndroid && Build.VERSION.SDK_INT >= 29
    }
}
