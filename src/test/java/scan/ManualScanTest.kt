package scan

import android.app.Activity
import com.pelsavio.entsecurity.Services
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.entsecurity.R
import com.pelsavio.entsecurity.common.ui.security.PrivacyAppDetail
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel
import com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap.MarsBitmapPatternParser
import pattern.PrivacyPattern
import org.robolectric.Robolectric
import java.math.BigInteger
import app.about.DeviceUtils
import app.model.EngineManager
import app.scan2.AppPrivacyInfo
import app.scan2.ThreatClassifier
import app.scan3.ScanCallback
import app.zenderen.GlobalState
import com.pelsavio.entsecurity.common.scanner.ScanManager
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.database.scandb.ScanDataBase
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent
import com.pelsavio.tmmssuite.scan.internal.core.ScanGuardService
import com.pelsavio.tmmssuite.scan.internal.core.ScanTaskFacade
import com.pelsavio.tmmssuite.scan.internal.core.ThreadPoolManager
import com.pelsavio.tmmssuite.scan.internal.update.UpdateState
import com.sun.net.httpserver.HttpServer
import com.pelsavio.unified.event.BaseEvent
import com.tencent.mmkv.MMKV
import event.model.PayloadEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import repository.RepositoryProvider
import scanconfig.EngineConfig
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Security tab's Scan button (ScanManager.startScan) scans the installed apps (and, with the
 * storage switch on, the files on storage); the stored detections come back as the tab's threat and
 * PUA rows, an app the user trusted is passed over as trusted, and an app's privacy leak bits come
 * back as the leaks its privacy detail lists. Its Stop (Scan.stopAgent) ends a running scan, and a
 * target handed to the scan pool while a stop pauses it is still scanned.
 * The scan pool, the engine and the app start's delayed engine restart (ScanInitializer) are
 * process-wide, so this class runs in a sandbox of its own (its own instrumented package set).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["scan"])
class ManualScanTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private val finished = CountDownLatch(1)
    private val scanned = CopyOnWriteArrayList<AppPrivacyInfo>()
    private val removed = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        Services.awaitScanStart()
        GlobalState.context = context
        MMKV.initialize(context)
        val threat = install("com.example.threat", "a listed trojan")
        val pua = install("com.example.adware", "a listed adware")
        install("com.example.clean", "an unlisted app")
        val leaky = install("com.example.leaky", "an app that uploads the contacts")
        val pattern = "version=1.200.00\n${sha256(threat)} AndroidOS_Sample.A:Trojan\n${sha256(pua)} AndroidOS_Adware.B:PUA\n" +
            "${sha256(leaky)} leak=5\n"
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
        val callback = Proxy.newProxyInstance(ScanCallback::class.java.classLoader, arrayOf(ScanCallback::class.java)) { _, m, args ->
            if (m.name == "onManualScanComplete") finished.countDown()
            if (m.name == "onTargetScanned") scanned.add(args[0] as AppPrivacyInfo)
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

    /** The Scan button with the scan settings' storage switch on and a listed file on storage; gives that file. */
    private fun scanWithAListedFileOnStorage(): File {
        val sdCardScan = ScanSettings.isSdCardScan
        ScanSettings.isSdCardScan = true
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val invoice = File(Environment.getExternalStorageDirectory(), "invoice.apk").apply { parentFile!!.mkdirs(); writeText("a listed trojan") }
        try {
            ScanManager.startScan("user clicked")
            awaitScanEnd()
        } finally {
            ScanSettings.isSdCardScan = sdCardScan
        }
        return invoice
    }

    @Test
    fun theScanButtonStoresAThreatRowPerAppAndStorageFileAndOnePuaRow() {
        val invoice = scanWithAListedFileOnStorage()
        assertFalse(ScanManager.isScanRunning())

        // the Security tab splits the stored detections as SecurityViewModel.updateVirusDb does (they
        // are written in the background and may land after the scan's end)
        val rows = Services.readOffMain({ ScanData.virusList.map { ScanItem.fromVirusEntry(it) } }) { it.size >= 3 }
        val (pua, threats) = rows.partition { ThreatClassifier.isPuaLabel(it.threatName) }
        assertEquals(setOf("com.example.threat" to null, null to invoice.absolutePath), threats.map { it.packageName to it.filePath }.toSet())
        assertEquals(listOf("AndroidOS_Sample.A"), threats.map { ThreatClassifier.getNameOf(it.threatName) }.distinct())
        assertEquals(listOf("com.example.adware"), pua.map { it.packageName })
        assertEquals(3, ScanManager.getScanConfig().getThreatCount())
    }

    @Subscribe
    fun onEvent(event: PayloadEvent) {
        if (event.type == BaseEvent.EventType.ACTION_APP_REMOVED) removed.add(event.payload)
    }

    @Test
    fun deletingAFlaggedStorageFileRemovesItsRowAndLowersTheThreatCount() {
        val invoice = scanWithAListedFileOnStorage()
        val row = ScanItem.fromVirusEntry(Services.readOffMain({ ScanData.virusList }) { it.size >= 3 }.single { it.malwarePackageName == invoice.absolutePath })
        // the count is raised after each row is written
        Services.await("the scan's threat count") { ScanManager.getScanConfig().getThreatCount() == 3 }
        EventBus.getDefault().register(this)
        try {
            // the tab's Delete (SecurityAdapter.runAppAction), on the main thread
            DeviceUtils.removeApp(context, row.filePath, row.riskLevel, false)
            Services.await("the removal's event") { invoice.absolutePath in removed }
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertFalse(invoice.exists())
        assertEquals(2, ScanManager.getScanConfig().getThreatCount())
        assertTrue(Services.readOffMain({ ScanData.virusList }) { true }.none { it.malwarePackageName == invoice.absolutePath })
    }

    @Test
    fun anInstalledAppTheUserTrustedIsPassedOverAsTrusted() {
        // as the trust screens approved the installed app, at the path its apk had before an update
        ScanData.updateRecordWithDetails(false, "com.example.threat", "Threat", 1, "1.0", "/data/app/com.example.threat-1/base.apk", "", 0, null, null)
        Services.readOffMain({ RepositoryProvider.scanTrustRepository().isPackageApproved("com.example.threat") }) { it }
        val start = System.currentTimeMillis()
        try {
            ScanManager.startScan("user clicked")
            awaitScanEnd()
            // each target's result comes after its rows are written
            Services.readOffMain({ scanned.map { it.pkgName } }) { it.containsAll(listOf("com.example.threat", "com.example.adware")) }
            assertTrue(scanned.single { it.pkgName == "com.example.threat" }.trusted)
            // the scan history, which the trust screens add from, keeps the flagged apps not trusted
            val history = Executors.newSingleThreadExecutor().submit<List<String>> {
                ScanDataBase.getDatabase().openHelper.readableDatabase
                    .query("SELECT PackageName FROM scan_history WHERE ScanTime >= ?", arrayOf<Any?>(start))
                    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            }.get()
            assertEquals(listOf("com.example.adware"), history)
        } finally {
            ScanData.removeTrustByPackage("com.example.threat")
            Services.readOffMain({ RepositoryProvider.scanTrustRepository().isPackageApproved("com.example.threat") }) { !it }
        }
    }

    @Test
    fun stopEndsTheRunningScanAndItsTargetsStoreNothing() {
        // a pattern update in progress holds the scan's targets before the engine
        UpdateState.running.set(true)
        try {
            ScanManager.startScan("user clicked")
            val deadline = System.currentTimeMillis() + 10_000
            // the installed apps are handed to the scan pool, none has come back
            while (ScanAgent.getScanLatch()?.count != 1L && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(ScanManager.isScanRunning())

            Scan.stopAgent()
            awaitScanEnd()
            assertFalse(ScanManager.isScanRunning())
        } finally {
            UpdateState.running.set(false)
        }
        // the held targets go on through the engine (it looks every 500 ms) and their results are dropped
        Thread.sleep(2_000)
        assertEquals(0, Executors.newSingleThreadExecutor().submit<Int> { ScanData.virusList.size }.get())
    }

    @Test
    fun aScanWhoseCallbackGivesNoNotificationStartsNoForegroundService() {
        ScanManager.startScan("user clicked")
        awaitScanEnd()
        // the callback gives no notification, so the service could never call startForeground
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.none { it.component?.className == ScanGuardService::class.java.name })
    }

    @Test
    fun aTargetHandedInWhileAStopPausesThePoolIsScannedWhenItResumes() {
        val taken = CountDownLatch(1)
        val scanned = CountDownLatch(1)
        // a stop pauses the pool while the dispatcher is busy; a realtime target comes in meanwhile
        ScanTaskFacade.startPool()
        ThreadPoolManager.instance.addScanTask(Runnable { taken.countDown() })
        assertTrue(taken.await(5, TimeUnit.SECONDS))
        ThreadPoolManager.instance.addScanTask(Runnable { scanned.countDown() })
        ScanTaskFacade.stopPool()
        assertTrue(scanned.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun anAppWithLeakBitsShowsItsLeaksInThePrivacyDetail() {
        // the bitmap pattern's names of two leak bits (the pattern file is encrypted with a key the tree doesn't hold)
        val contacts = PrivacyPattern(BigInteger.ONE, "Contacts", "Uploads the contact list", "android", 3)
        val location = PrivacyPattern(BigInteger.valueOf(4), "Location", "Tracks the location", "android", 3)
        MarsBitmapPatternParser.privacyItems.addAll(listOf(contacts, location))
        try {
            ScanManager.startScan("user clicked")
            awaitScanEnd()
            // the Security tab's privacy row, opened as SecurityAdapter opens it
            val row = ScanItem.fromPrivacyEntry(Services.readOffMain({ ScanData.getPrivacyList(ProtectionLevel.HIGH) }) { it.isNotEmpty() }.single())
            assertEquals("com.example.leaky" to "5", row.packageName to row.leakBits)
            val tab = Robolectric.buildActivity(Activity::class.java).setup().get()
            PrivacyAppDetail.start(tab, row.packageName, row.name, row.packageName, 1, row.leakBits, row.riskLevel, false)
            val detail = Robolectric.buildActivity(PrivacyAppDetail::class.java, shadowOf(tab).nextStartedActivity).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val list = detail.findViewById<RecyclerView>(R.id.recycler_view).apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 4000)
            }
            val shown = (0 until list.childCount).map { list.getChildAt(it) }.map {
                it.findViewById<TextView>(R.id.base_tv_11).text.toString() to it.findViewById<TextView>(R.id.base_tv_21).text.toString()
            }
            assertEquals(listOf("Contacts" to "Uploads the contact list", "Location" to "Tracks the location"), shown)
        } finally {
            MarsBitmapPatternParser.privacyItems.removeAll(listOf(contacts, location))
        }
    }

    private fun awaitScanEnd() {
        val deadline = System.currentTimeMillis() + 30_000
        while (finished.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            finished.await(50, TimeUnit.MILLISECONDS)
        }
        assertEquals("the manual scan ends", 0, finished.count)
    }

    private fun install(pkg: String, content: String): File {
        val apk = File(context.filesDir, "$pkg.apk").apply { writeText(content) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.absolutePath }
        })
        return apk
    }

    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
