/*
 * Creates an HTTP filter for each incoming request and reports maximum request and response sizes
 * in bytes.
 */
package app.config

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpRequest

interface FilterFactory {
    fun createFilter(originalRequest: HttpRequest, ctx: ChannelHandlerContext): HttpFilter?

    fun getMaxRequestBytes(): Int

    fun getMaxResponseBytes(): Int
}
