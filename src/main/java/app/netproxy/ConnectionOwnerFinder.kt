/*
 * Finds the UID of the app that owns a loopback TCP connection into a Netty proxy channel.
 * resolveConnectionUid tries the parseUidHandler port mapping first and falls back to the
 * ConnectivityManager lookup in findConnectionUid. A result of -1 means the owner is unknown.
 */
package app.netproxy

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import com.pelsavio.pacproxy.TrendProxyManagerImpl
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.nio.NioSocketChannel
import java.net.InetSocketAddress

object ConnectionOwnerFinder {

    @TargetApi(29)
    fun findConnectionUid(context: Context, localPort: Int, remotePort: Int): Int {
        // getConnectionOwnerUid exists only from API 29, so older releases get -1 without making
        // the call.
        if (!VersionUtils.isAndroidQ()) {
            return -1
        }
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // 6 = IPPROTO_TCP
            cm.getConnectionOwnerUid(
                6,
                InetSocketAddress("127.0.0.1", localPort),
                InetSocketAddress("127.0.0.1", remotePort)
            )
        } catch (e: Exception) {
            // Any failure is logged and mapped to -1, the same value as "not found".
            e.printStackTrace()
            -1
        }
    }

    fun resolveConnectionUid(context: Context, ctx: ChannelHandlerContext): Int {
        val channel = ctx.channel() as NioSocketChannel
        val port = channel.remoteAddress().port
        val handler = TrendProxyManagerImpl.parseUidHandler
        var uid = handler?.mapCode(port) ?: -1
        // The channel's remote port is the client's local port, so the two ports are passed
        // swapped to describe the connection from the client's side.
        if (uid == -1) {
            val localPort = channel.localAddress().port
            uid = findConnectionUid(context, port, localPort)
        }
        return uid
    }
}
