/*
 * Implements every HTTP filter hook as a pass-through: filterClientRequest and filterServerRequest
 * return the object they receive, every event hook is empty, and respondToClientRequest,
 * resolveServerAddress and filterServerResponse return null. The class is open and its request and
 * context fields are protected, so a subclass can override single hooks and still read the
 * original request.
 */
package app.config

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import java.net.InetSocketAddress

open class PassThroughFilter(originalRequest: HttpRequest?, context: ChannelHandlerContext? = null) :
    HttpFilter {

    companion object {
        /**
         * Shared instance built with a null request and no context.
         */
        val DEFAULT_FILTER = PassThroughFilter(null)
    }

    /**
     * Either field may be null: DEFAULT_FILTER passes a null request, and PassThroughFilterFactory
     * passes a null context.
     */
    protected val originalRequest: HttpRequest?
    protected val context: ChannelHandlerContext?

    init {
        this.originalRequest = originalRequest
        this.context = context
    }

    override fun filterClientRequest(httpObject: HttpObject): HttpObject? {
        return httpObject
    }

    override fun onConnectionQueued() {
    }

    override fun onServerResolutionStarted(hostAndPort: String) {
    }

    override fun onServerConnectionStarted(serverCtx: ChannelHandlerContext) {
    }

    override fun resolveServerAddress(resolvingServerHostAndPort: String): InetSocketAddress? {
        return null
    }

    override fun onServerResolutionFailed() {
    }

    override fun filterServerRequest(httpObject: HttpObject): HttpObject? {
        return httpObject
    }

    override fun respondToClientRequest(httpObject: HttpObject): HttpResponse? {
        return null
    }

    override fun onServerRequestSending() {
    }

    override fun onServerRequestSent() {
    }

    override fun onServerResponseReceiving() {
    }

    override fun onServerResponseReceived() {
    }

    override fun onServerSslHandshakeStarted() {
    }

    override fun onServerConnectionFailed() {
    }

    override fun onServerConnectionSucceeded() {
    }

    override fun onProxyResponseSending() {
    }

    override fun onServerResolutionSucceeded(
        serverHostAndPort: String,
        resolvedRemoteAddress: InetSocketAddress
    ) {
    }

    /**
     * Unlike the two request filters, this returns null rather than the object it receives.
     */
    override fun filterServerResponse(httpObject: HttpObject): HttpResponse? {
        return null
    }
}
