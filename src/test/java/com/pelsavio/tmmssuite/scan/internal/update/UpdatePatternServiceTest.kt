package com.pelsavio.tmmssuite.scan.internal.update

import android.content.Context
import com.pelsavio.entsecurity.Services
import android.content.Intent
import android.os.Looper
import app.model.EngineManager
import app.scan3.ScanCallback
import app.zenderen.GlobalState
import com.pelsavio.entsecurity.common.scanner.ScanManager
import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scanconfig.EngineConfig
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An on-demand pattern update through UpdatePatternService against the 127.0.0.1 pattern server:
 * a new pattern, then "already latest", then a network error once the server is gone.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatePatternServiceTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private val results = LinkedBlockingQueue<ScanPatternUpdateCode>()

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        Services.awaitScanStart()
        GlobalState.context = context
        MMKV.initialize(context)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pattern") { ex ->
                val body = "version=1.300.00\n".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        clearPatterns()
        EngineManager.reload(EngineConfig(marsServer = "http://127.0.0.1:${server.address.port}", marsPath = "/pattern"), null)
        val callback = Proxy.newProxyInstance(ScanCallback::class.java.classLoader, arrayOf(ScanCallback::class.java)) { _, m, args ->
            if (m.name == "onUpdatePatternResult") results.add(args[2] as ScanPatternUpdateCode)
            if (m.returnType == Boolean::class.javaPrimitiveType) false else if (m.returnType == Int::class.javaPrimitiveType) 0 else null
        } as ScanCallback
        // the callback Scan.initialize installs at app start (initialize itself also subscribes to the
        // package broadcasts, which other tests of this process own)
        Scan.callback = callback
    }

    @After
    fun tearDown() {
        server.stop(0)
        EngineManager.engine?.stop()
        clearPatterns()
    }

    /** The pattern folder outlives a test; start from none and leave none behind. */
    private fun clearPatterns() {
        File(EngineConfig.create(EngineConfig(marsPath = "/pattern")).patternFolder).listFiles()?.forEach { it.delete() }
    }

    @Test
    fun updateOnDemandReportsNewThenLatestThenNetworkError() {
        assertEquals(ScanPatternUpdateCode.SUCCESS, update())
        assertEquals("1.300.00", ScanManager.getPatternVersion().toString())
        assertEquals(ScanPatternUpdateCode.NO_UPDATE_NEEDED, update())
        server.stop(0)
        assertEquals(ScanPatternUpdateCode.NETWORK_ERROR, update())
    }

    private fun update(): ScanPatternUpdateCode? {
        val service = Robolectric.buildService(UpdatePatternService::class.java, Intent(context, UpdatePatternService::class.java))
            .create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 30_000
        var code: ScanPatternUpdateCode? = null
        while (code == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            code = results.poll(50, TimeUnit.MILLISECONDS)
        }
        service.destroy() // the service stops itself once the update ends
        return code
    }
}
