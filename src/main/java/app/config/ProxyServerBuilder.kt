/*
 * Configures a proxy server through chained calls for the host resolver, connection cap, request
 * matcher, filter factory and idle timeout in seconds, then starts it and returns a handle.
 */
package app.config

interface ProxyServerBuilder {
    fun withHostResolver(resolver: HostResolver?): ProxyServerBuilder?
    fun withMaxConnections(maxConnections: Int): ProxyServerBuilder?
    fun withRequestMatcher(matcher: RequestMatcher?): ProxyServerBuilder?
    fun withFilterFactory(factory: FilterFactory?): ProxyServerBuilder?
    fun withIdleTimeout(seconds: Int): ProxyServerBuilder?
    fun start(): ProxyServerHandle
}
