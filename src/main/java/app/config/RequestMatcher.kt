/*
 * Decides whether a client's next HTTP request matches, given the client channel context and a
 * queue of connections.
 */
package app.config

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpRequest
import java.util.Queue

interface RequestMatcher {
    fun matches(
        clientCtx: ChannelHandlerContext,
        nextRequest: HttpRequest,
        clientConnections: Queue<Options?>?
    ): Boolean
}
