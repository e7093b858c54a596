/*
 * Builds per-request filters that look up, once per app uid and URL within a time window, whether
 * a request should be blocked or redirected. respondToClientRequest stores a cache entry and
 * starts the lookup as a coroutine without waiting for it. filterServerRequest and
 * onProxyResponseSending later wait up to two seconds for that job and read its result through the
 * shared LRU cache. A non-null result turns the upstream request into a 302 redirect and
 * disconnects the client channel.
 */
package com.pelsavio.pacproxy.core

import android.content.Context
import android.util.Log
import android.util.LruCache
import app.config.FilterFactory
import app.config.HttpFilter
import app.config.PassThroughFilter
import app.netproxy.ConnectionOwnerFinder
import com.pelsavio.pacproxy.IUrlChecker
import com.pelsavio.pacproxy.TrendProxyManagerImpl
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import cache.CacheEntry

class UrlHandler(context: Context, url: IUrlChecker?) : FilterFactory {
    private val mContext: Context = context

    private var config: IUrlChecker?


    private val responseCache = LruCache<String, CacheEntry>(200)
    /**
     * SupervisorJob keeps one failed lookup from cancelling the others running in this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    init {
        this.config = url
    }
    override fun createFilter(originalRequest: HttpRequest, ctx: ChannelHandlerContext): HttpFilter {
        return object: PassThroughFilter(originalRequest) {
            /**
             * Starts as the bare URI and is replaced by the uid-prefixed key in
             * respondToClientRequest, which must run first for the other two callbacks to find the
             * entry.
             */
            private var cacheKey: String = originalRequest.uri

            override fun onProxyResponseSending() {
                val result = runBlocking { getBlockOrRedirectInfo(cacheKey) }
                if (result != null) {
                    ctx.disconnect()
                }
                super.onProxyResponseSending()
            }

            override fun filterServerRequest(httpObject: HttpObject): HttpObject? {
                val redirectUrl = runBlocking { getBlockOrRedirectInfo(cacheKey) }
                if (redirectUrl != null) {
                    return createRedirectResponse(redirectUrl)
                }
                return super.filterServerRequest(httpObject)
            }

            override fun respondToClientRequest(httpObject: HttpObject): HttpResponse? {
                val startTime = System.currentTimeMillis()
                val url = originalRequest.uri
                Log.d("UrlHandler", "clientToProxyRequest: $originalRequest")

                // A cached check result older than this is looked up again
                val timeout = 16000L
                var uid = -1
                try {
                    if (originalRequest.headers().contains("Trend-Uid")) {
                        val trendUid = originalRequest.headers().get("Trend-Uid")
                        uid = trendUid.toInt()
                    }
                } catch (ignored: Exception) {
                }
                if (uid < 0) {
                    uid = ConnectionOwnerFinder.resolveConnectionUid(mContext, ctx)
                }
                originalRequest.headers().remove("Trend-Uid")
                val key = "$uid $url"
                cacheKey = key

                var cacheEntry = responseCache.get(key)
                // Example: an entry stamped at 1000 ms is reused at 17000 ms (16000 elapsed, not
                // more) and looked up again at 17001 ms.
                if (cacheEntry == null || startTime - cacheEntry.timestamp > timeout) {
                    // A placeholder with a null result is stored before launching, so requests for
                    // the same key inside the window reuse this entry rather than start another
                    // lookup.
                    responseCache.put(key, CacheEntry(null, startTime))
                    responseCache.get(key)!!.job = scope.launch {
                        // Plain HTTP gets a redirect target, other requests only a block flag
                        val proxyInfo: String? = try {
                            val s = originalRequest.uri
                            if (s.startsWith("http://")) {
                                config?.lookupProxy(uid, url)
                            } else {
                                if (config?.shouldBypass(uid, url) == true) {
                                    "need_block_flag"
                                } else {
                                    null
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("UrlHandler", "checkConnection: ", e)
                            null
                        }
                        // If the entry was evicted meanwhile, get returns null and the result is
                        // dropped.
                        responseCache.get(key)?.info = proxyInfo
                        responseCache.get(key)?.job = null

                        // Extra checker headers are added only when the PAC parser's result for
                        // the URL is not DIRECT; a missing parser counts as DIRECT.
                        if (httpObject is HttpMessage) {
                            val parser = TrendProxyManagerImpl.pacParser
                            val proxies = parser?.getRedirectResult(url, url) ?: "DIRECT"
                            if (proxies != "DIRECT") {
                                val headers = config?.headers as HashMap<String, String>
                                for ((key, value) in headers) {
                                    originalRequest.headers().add(key, value)
                                }
                            }
                        }
                    }
                }

                // Returning null lets the request carry on to the server; the lookup result is
                // applied in the later callbacks.
                return null
            }
        }
    }

    override fun getMaxRequestBytes(): Int {
            return 0
        }
    override fun getMaxResponseBytes(): Int {
            return 0
        }

    private suspend fun getBlockOrRedirectInfo(key: String): String? {

        // After 2000 ms this yields null, so a slow lookup counts as neither block nor redirect;
        // only the join is cancelled, and the job can still fill the entry later.
        return withTimeoutOrNull(2000L) {
            val cacheEntry = responseCache.get(key)
            if (cacheEntry != null && cacheEntry.job != null) {
                cacheEntry.job?.join()
                // Clearing job lets later callers for the same key read info without joining.
                cacheEntry.job = null
            }
            cacheEntry?.info
        }
    }

    /**
     * Builds a bodiless 302 pointing at the lookup result, with Connection close so the client
     * does not reuse the connection.
     */
    private fun createRedirectResponse(url: String): DefaultHttpResponse {
        val proxyResponse: DefaultHttpResponse =
            DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FOUND)
        proxyResponse.headers()["Cache-Control"] = "no-cache"
        proxyResponse.headers()["Content-Length"] = 0
        proxyResponse.headers()["Content-type"] = "text/html"
        proxyResponse.headers()["Connection"] = "close"
        proxyResponse.headers()["Location"] = url
        return proxyResponse
    }

}
