package bootstrap

import app.config.FilterFactory
import app.config.HostResolver
import app.config.HttpFilter
import app.config.Options
import app.config.ProxyServerBuilder
import app.config.ProxyServerHandle
import app.config.RequestMatcher
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import org.littleshoot.proxy.ChainedProxy
import org.littleshoot.proxy.ChainedProxyAdapter
import org.littleshoot.proxy.HttpFiltersAdapter
import org.littleshoot.proxy.HttpFiltersSource
import org.littleshoot.proxy.HttpProxyServer
import org.littleshoot.proxy.TransportProtocol
import org.littleshoot.proxy.impl.DefaultHttpProxyServer
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLEngine

/**
 * Builds and starts the local proxy on 127.0.0.1 over LittleProxy. start() throws a
 * RuntimeException whose cause is the BindException when the port is taken.
 */
class ProxyFactory private constructor() : ProxyServerBuilder {
    private var logLevel = 4
    private var port = 8090
    private var maxConnections = 0
    private var idleTimeout = 70
    private var hostResolver: HostResolver? = null
    private var matcher: RequestMatcher? = null
    private var filterFactory: FilterFactory? = null

    /** Client channel of each client connection, for the chain lookup, which gets only the address. */
    private val clientContexts = ConcurrentHashMap<SocketAddress, ChannelHandlerContext>()

    companion object {
        @JvmStatic
        fun getInstance(): ProxyFactory = ProxyFactory()
    }

    fun withLogLevel(logLevel: Int): ProxyFactory {
        this.logLevel = logLevel
        return this
    }

    fun withPort(port: Int): ProxyFactory {
        this.port = port
        return this
    }

    override fun withHostResolver(resolver: HostResolver?): ProxyFactory {
        hostResolver = resolver
        return this
    }

    override fun withMaxConnections(maxConnections: Int): ProxyFactory {
        this.maxConnections = maxConnections
        return this
    }

    override fun withRequestMatcher(matcher: RequestMatcher?): ProxyFactory {
        this.matcher = matcher
        return this
    }

    override fun withFilterFactory(factory: FilterFactory?): ProxyFactory {
        filterFactory = factory
        return this
    }

    override fun withIdleTimeout(seconds: Int): ProxyFactory {
        idleTimeout = seconds
        return this
    }

    override fun start(): ProxyServerHandle {
        var bootstrap = DefaultHttpProxyServer.bootstrap()
            .withAddress(InetSocketAddress("127.0.0.1", port))
            .withIdleConnectionTimeout(idleTimeout)
        hostResolver?.let { resolver ->
            bootstrap = bootstrap.withServerResolver { host, port -> resolver.resolve(host, port) }
        }
        val factory = filterFactory
        bootstrap = bootstrap.withFiltersSource(object : HttpFiltersSource {
            override fun filterRequest(originalRequest: HttpRequest, ctx: ChannelHandlerContext?): org.littleshoot.proxy.HttpFilters {
                ctx?.channel()?.let { ch ->
                    ch.remoteAddress()?.let { addr ->
                        if (clientContexts.put(addr, ctx) !== ctx) {
                            ch.closeFuture().addListener(ChannelFutureListener { clientContexts.remove(addr, ctx) })
                        }
                    }
                }
                val filter = if (ctx != null) factory?.createFilter(originalRequest, ctx) else null
                return if (filter != null) FilterBridge(filter, originalRequest, ctx) else HttpFiltersAdapter(originalRequest, ctx)
            }

            override fun getMaximumRequestBufferSizeInBytes(): Int = factory?.getMaxRequestBytes() ?: 0
            override fun getMaximumResponseBufferSizeInBytes(): Int = factory?.getMaxResponseBytes() ?: 0
        })
        matcher?.let { m ->
            bootstrap = bootstrap.withChainProxyManager { request, chainedProxies, clientDetails ->
                val ctx = clientDetails?.clientAddress?.let { clientContexts[it] }
                val options = LinkedList<Options?>()
                if (ctx != null && m.matches(ctx, request, options)) {
                    options.filterNotNull().forEach { chainedProxies.add(OptionsChainedProxy(it)) }
                }
                if (chainedProxies.isEmpty()) {
                    chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION)
                }
            }
        }
        val server = bootstrap.start()
        return ServerHandle(server)
    }

    private class ServerHandle(private val server: HttpProxyServer) : ProxyServerHandle {
        override fun abort() = server.abort()
        override fun getListenAddress(): InetSocketAddress = server.listenAddress
    }

    /** An upstream proxy given by the request matcher. */
    private class OptionsChainedProxy(private val options: Options) : ChainedProxyAdapter() {
        override fun getChainedProxyAddress(): InetSocketAddress? = options.getRemoteAddress()
        override fun getLocalAddress(): InetSocketAddress? = options.getLocalAddress()
        override fun getTransportProtocol(): TransportProtocol =
            TransportProtocol.valueOf(options.getProtocol().name)
        override fun requiresEncryption(): Boolean = options.isTls()
        override fun newSslEngine(): SSLEngine? = options.getSslEngine()
        override fun filterRequest(httpObject: HttpObject?) = options.onMessage(httpObject)
        override fun connectionSucceeded() = options.onConnect()
        override fun connectionFailed(cause: Throwable?) = options.onError(cause)
        override fun disconnected() = options.onClose()
    }

    /** Runs an HttpFilter at LittleProxy's steps. */
    private class FilterBridge(
        private val filter: HttpFilter,
        originalRequest: HttpRequest,
        ctx: ChannelHandlerContext?
    ) : HttpFiltersAdapter(originalRequest, ctx) {
        override fun clientToProxyRequest(httpObject: HttpObject): HttpResponse? = filter.respondToClientRequest(httpObject)
        override fun proxyToServerRequest(httpObject: HttpObject): HttpResponse? = filter.filterServerResponse(httpObject)
        override fun proxyToServerRequestSending() = filter.onServerRequestSending()
        override fun proxyToServerRequestSent() = filter.onServerRequestSent()
        override fun serverToProxyResponse(httpObject: HttpObject): HttpObject? = filter.filterServerRequest(httpObject)
        override fun serverToProxyResponseReceiving() = filter.onServerResponseReceiving()
        override fun serverToProxyResponseReceived() = filter.onServerResponseReceived()
        override fun proxyToClientResponse(httpObject: HttpObject): HttpObject? = filter.filterClientRequest(httpObject)
        override fun proxyToServerConnectionQueued() = filter.onConnectionQueued()
        override fun proxyToServerResolutionStarted(resolvingServerHostAndPort: String): InetSocketAddress? {
            filter.onServerResolutionStarted(resolvingServerHostAndPort)
            return filter.resolveServerAddress(resolvingServerHostAndPort)
        }
        override fun proxyToServerResolutionFailed(hostAndPort: String?) = filter.onServerResolutionFailed()
        override fun proxyToServerResolutionSucceeded(serverHostAndPort: String, resolvedRemoteAddress: InetSocketAddress) =
            filter.onServerResolutionSucceeded(serverHostAndPort, resolvedRemoteAddress)
        override fun proxyToServerConnectionSSLHandshakeStarted() = filter.onServerSslHandshakeStarted()
        override fun proxyToServerConnectionFailed() = filter.onServerConnectionFailed()
        override fun proxyToServerConnectionStarted() {
            // LittleProxy answers a CONNECT with "200 Connection established" once this connection
            // is up, without a filter step of its own, so the hook before that answer runs here.
            if (originalRequest.method() == HttpMethod.CONNECT) {
                filter.onProxyResponseSending()
            }
        }
        override fun proxyToServerConnectionSucceeded(serverCtx: ChannelHandlerContext) {
            filter.onServerConnectionStarted(serverCtx)
            filter.onServerConnectionSucceeded()
        }
    }
}
