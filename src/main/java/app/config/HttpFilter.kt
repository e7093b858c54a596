package app.config

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpResponse
import java.net.InetSocketAddress

/**
 * Per-request hooks of the local proxy, in the names PassThroughFilter implements (see
 * bootstrap.ProxyFactory for the proxy step each one runs at).
 */
interface HttpFilter {
    fun respondToClientRequest(httpObject: HttpObject): HttpResponse?
    fun filterServerResponse(httpObject: HttpObject): HttpResponse?
    fun onServerRequestSending()
    fun onServerRequestSent()
    fun filterServerRequest(httpObject: HttpObject): HttpObject?
    fun onServerResponseReceiving()
    fun onServerResponseReceived()
    fun filterClientRequest(httpObject: HttpObject): HttpObject?
    fun onConnectionQueued()
    fun onServerResolutionStarted(hostAndPort: String)
    fun resolveServerAddress(resolvingServerHostAndPort: String): InetSocketAddress?
    fun onServerResolutionFailed()
    fun onServerResolutionSucceeded(serverHostAndPort: String, resolvedRemoteAddress: InetSocketAddress)
    fun onServerConnectionStarted(serverCtx: ChannelHandlerContext)
    fun onServerSslHandshakeStarted()
    fun onServerConnectionFailed()
    fun onServerConnectionSucceeded()
    fun onProxyResponseSending()
}
