package com.pelsavio.tmmssuite.scan.internal.core

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.model.EngineManager
import app.zenderen.GlobalState
import com.tencent.mmkv.MMKV
import com.sun.net.httpserver.HttpServer
import model.ScanTarget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scanconfig.EngineConfig
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors

/** A file scan through the engine manager and MarsScanner, with the pattern an update fetched. */
@RunWith(RobolectricTestRunner::class)
class MarsScannerTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private lateinit var threat: File
    private lateinit var clean: File

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        GlobalState.context = context
        MMKV.initialize(context)
        threat = File(context.filesDir, "threat.apk").apply { writeText("not a real app, a listed one") }
        clean = File(context.filesDir, "clean.apk").apply { writeText("an unlisted file") }
        val pattern = "version=1.200.00\n${sha256(threat)} AndroidOS_Sample.A:Trojan\n"
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pattern") { ex ->
                val body = pattern.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        EngineManager.reload(EngineConfig(marsServer = "http://127.0.0.1:${server.address.port}", marsPath = "/pattern"), null)
        EngineManager.engine!!.updatePattern()
        assertEquals("1.200.00", EngineManager.engine!!.patternVersion)
    }

    @After
    fun tearDown() {
        server.stop(0)
        EngineManager.engine?.stop()
    }

    @Test
    fun aFileWhoseHashIsInThePatternIsAThreatAndACleanFileIsNot() {
        val hit = scan(threat)
        assertEquals("AndroidOS_Sample.A,Threat", hit.virusName)
        assertEquals(400, hit.cloudResult)
        val miss = scan(clean)
        assertNull(miss.virusName)
        assertEquals(100, miss.cloudResult)
    }

    @Test
    fun anUnchangedFileIsAnsweredFromTheCacheUntilItChanges() {
        assertNotNull(scan(threat).scanKey)
        val cached = scan(threat)
        assertNull("no engine run for an unchanged file", cached.scanKey)
        assertEquals("AndroidOS_Sample.A,Threat", cached.virusName)
        assertEquals(400, cached.resultCode)

        threat.setLastModified(threat.lastModified() - 60_000)
        assertNotNull("a changed file is scanned again", scan(threat).scanKey)
    }

    private fun scan(file: File): ScanTarget {
        val target = ScanTarget().apply { this.file = file; source = "Storage" }
        // MarsScanner runs on the scan pool's threads; Room refuses the main thread.
        Executors.newSingleThreadExecutor().submit { MarsScanner().scan(target, false, true) }.get()
        return target
    }

    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
