/*
 * Hands out a new pass-through filter for each request and reports 0 for both byte limits.
 */
package app.config

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpRequest

open class PassThroughFilterFactory : FilterFactory {
    /**
     * The ctx argument is dropped, so filters from this factory always get a null context.
     */
    override fun createFilter(originalRequest: HttpRequest, ctx: ChannelHandlerContext): HttpFilter? {
        return newFilter(originalRequest)
    }

    override fun getMaxRequestBytes(): Int {
        return 0
    }

    override fun getMaxResponseBytes(): Int {
        return 0
    }

    protected fun newFilter(request: HttpRequest?): HttpFilter {
        return PassThroughFilter(request, null)
    }
}
