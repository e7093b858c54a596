package monitor2

import android.content.Context
import com.pelsavio.entsecurity.Services
import android.os.Environment
import android.os.FileObserver
import android.os.Looper
import app.model.EngineManager
import app.scan2.AppPrivacyInfo
import app.scan3.ScanCallback
import com.pelsavio.tmmssuite.scan.internal.ScanSettings as ScanPreferences
import app.zenderen.GlobalState
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import monitor.SdCardFileHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import scanconfig.EngineConfig
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A new file written to external storage: the storage observer's write event asks for a scan
 * (SdCardFileHandler → Scan.requestStorageScan), and the engine's verdict comes back as a
 * real-time threat. The request goes over the scan bus, which an earlier test can leave holding
 * (see MarsScannerTest), so this class runs in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["monitor2.StorageRealtimeScanTest"])
class StorageRealtimeScanTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private val found = CountDownLatch(1)
    private var reported: AppPrivacyInfo? = null
    private var sdCardScan = false

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        Services.awaitScanStart()
        GlobalState.context = context
        MMKV.initialize(context)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val pattern = "version=1.200.00\n${sha256("a listed trojan".toByteArray())} AndroidOS_Sample.A:Trojan\n"
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pattern") { ex ->
                val body = pattern.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        clearPatterns()
        EngineManager.reload(EngineConfig(marsServer = "http://127.0.0.1:${server.address.port}", marsPath = "/pattern"), null)
        EngineManager.engine!!.updatePattern()
        Scan.callback = Proxy.newProxyInstance(ScanCallback::class.java.classLoader, arrayOf(ScanCallback::class.java)) { _, m, args ->
            if (m.name == "onThreatFoundByRealtimeScan") { reported = args[0] as AppPrivacyInfo; found.countDown() }
            if (m.returnType == Boolean::class.javaPrimitiveType) false else if (m.returnType == Int::class.javaPrimitiveType) 0 else null
        } as ScanCallback
        sdCardScan = ScanPreferences.isSdCardScan
        ScanPreferences.isSdCardScan = true // the scan settings screen's storage switch
    }

    @After
    fun tearDown() {
        SdCardObserver.releaseObserver()
        ScanPreferences.isSdCardScan = sdCardScan
        server.stop(0)
        EngineManager.engine?.stop()
        clearPatterns()
    }

    private fun clearPatterns() {
        File(EngineConfig.create(EngineConfig(marsPath = "/pattern")).patternFolder).listFiles()?.forEach { it.delete() }
    }

    @Test
    fun aNewListedApkOnStorageIsReportedAsARealtimeThreat() {
        SdCardObserver.start(SdCardFileHandler.getInstance())
        val root = Environment.getExternalStorageDirectory().path
        val deadline = System.currentTimeMillis() + 20_000
        while (SdCardObserver.observer?.observers?.get(root) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val apk = File(root, "downloaded.apk").apply { writeText("a listed trojan") }
        // the kernel's close-after-write event, which Robolectric's file observer does not raise
        SdCardObserver.observer!!.observers[root]!!.onEvent(FileObserver.CLOSE_WRITE, apk.name)

        while (found.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            found.await(50, TimeUnit.MILLISECONDS)
        }
        assertEquals(apk.absolutePath, reported?.filePath)
        assertEquals("AndroidOS_Sample.A,Threat", reported?.virusName)
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
