/*
 * Evaluates a PAC script's FindProxyForURL in an embedded Rhino engine, set up lazily on first
 * call, and caches each result by URL. All script work runs on one dedicated thread through
 * runBlocking, and the method is synchronized, so callers are serialized and block until the
 * answer is ready.
 */
package com.pelsavio.pacproxy.pacparse

import android.util.LruCache
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import util.ScriptLoader
import java.util.concurrent.Executors

class PacParser(private val context: android.content.Context, private val pacScript: String?) {
    private var rhino: Context? = null
    private var scope: ScriptableObject? = null
    private val cache = LruCache<String, String>(1024)
    /**
     * Rhino's Context is tied to the thread that entered it, so a single-thread executor keeps
     * initEngine and every evaluation on that same thread.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    @Synchronized
    fun getRedirectResult(url: String?, domain: String?): String {
        return runBlocking(dispatcher) {
            if (rhino == null) initEngine()
            var found = cache[url]
            if (found != null) {
                return@runBlocking found
            }

            val script = "FindProxyForURL('${escapeJs(url)}','${escapeJs(domain)}')"
            found = this@PacParser.rhino!!.evaluateString(this@PacParser.scope, script, null, 0, null).toString()
            cache.put(url, found)
            found
        }
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String?): String? =
        value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")

    private fun initEngine() {
        rhino = Context.enter()
        // Level -1 makes Rhino interpret scripts instead of compiling them to Java bytecode.
        rhino!!.optimizationLevel = -1
        scope = rhino!!.initStandardObjects()

        // The PAC script and then the helper script are evaluated into the same scope, so later
        // FindProxyForURL calls see both.
        rhino!!.evaluateString(scope, ScriptLoader.wrapScript(pacScript), null, 0, null)
        rhino!!.evaluateString(scope, ScriptLoader.readAsset(context, "PacBridgeHelper.js"), null, 0, null)
    }
}
