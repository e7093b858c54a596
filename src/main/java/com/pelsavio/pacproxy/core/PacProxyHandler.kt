/*
 * Routes a request through an upstream proxy chosen by the checker. It finds the uid of the app
 * that owns the connection, adds the checker's extra headers to the request, and asks the checker
 * for proxy info for that uid and URI. When info comes back, it queues a connection to that host
 * and port. It returns false and adds nothing when there is no checker, no proxy info, or the
 * lookup throws.
 */
package com.pelsavio.pacproxy.core

import android.content.Context
import android.net.ProxyInfo
import android.util.Log
import app.config.NoOpConnection
import app.config.Options
import app.config.RequestMatcher
import app.netproxy.ConnectionOwnerFinder
import com.pelsavio.pacproxy.IUrlChecker
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpRequest
import java.net.InetSocketAddress
import java.util.Queue

class PacProxyHandler(val context: Context, val config:IUrlChecker?) : RequestMatcher {
    override fun matches(
        ctx: ChannelHandlerContext,
        httpRequest: HttpRequest,
        chainedProxies: Queue<Options?>?
    ): Boolean {
        if (this.config != null) {
            var uid = -1
            try {
                if (httpRequest.headers().contains("Trend-Uid")) {
                    val trendUid = httpRequest.headers().get("Trend-Uid")
                    uid = trendUid.toInt()
                }
            } catch (ignored: Exception) {
            }
            // -1 means no uid; a missing, non-numeric or negative header value leaves it below
            // zero, so the owner is resolved from the channel instead.
            if (uid < 0) {
                uid = ConnectionOwnerFinder.resolveConnectionUid(context, ctx)
            }
            // The header is removed whether or not it was read, so it never reaches the upstream
            // proxy.
            httpRequest.headers().remove("Trend-Uid")

            try {
                val headers = config.headers
                if (headers != null) {
                    for (key in headers.keys) {
                        httpRequest.headers().add(key as String, headers[key])
                    }
                }
            } catch (e: Exception) {
                Log.w("ChainProxyHandler", "lookupChainedProxies: ", e)
            }
                try {
                val proxyInfo = config.getProxyInfo(uid, httpRequest.uri)
                if (proxyInfo != null) {
                    // If chainedProxies is null, nothing is queued, yet true is still returned.
                    chainedProxies?.add(ProxyInfoChainedProxy(proxyInfo))
                    return true
                }
            } catch (e: Exception) {
                Log.w("ChainProxyHandler", "lookupChainedProxies: ", e)
            }
        }

        return false

    }

    class ProxyInfoChainedProxy(private val info: ProxyInfo) : NoOpConnection() {
        override fun getRemoteAddress(): InetSocketAddress? = InetSocketAddress(info.host, info.port)
    }
}
