package com.pelsavio.tmmssuite.scan.internal.core

import android.content.Context
import com.pelsavio.entsecurity.Services
import org.robolectric.RuntimeEnvironment
import app.model.EngineManager
import app.zenderen.GlobalState
import com.tencent.mmkv.MMKV
import com.sun.net.httpserver.HttpServer
import model.ScanTarget
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import app.scan2.AppPrivacyInfo
import app.scan3.ScanCallback
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import org.robolectric.Shadows.shadowOf
import com.pelsavio.tmmssuite.scan.internal.database.scandb.ScanDataBase
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import repository.RepositoryProvider
import agent.core.AppSettings
import app.dalvavan.DalvavanAppImpl
import com.pelsavio.entsecurity.dalvavan.ui.PolicyActivity
import com.pelsavio.entsecurity.dalvavan.ui.PolicyActivityTest
import com.pelsavio.unified.helpers.PreferenceStore
import protection.ProtectionModules
import scanconfig.EngineConfig
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * A file scan through the engine manager and MarsScanner, with the pattern an update fetched.
 * The install scan and the uninstall go over the scan bus, whose subscribers take each event on the
 * main looper: an event still on its way when an earlier test ends stays untaken once Robolectric
 * clears that looper, and holds every later post. So this class runs in a sandbox of its own (its own
 * instrumented package set).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pelsavio.tmmssuite.scan.internal.core.MarsScannerTest"])
class MarsScannerTest {
    private lateinit var server: HttpServer
    private lateinit var context: Context
    private lateinit var threat: File
    private lateinit var clean: File
    private lateinit var untyped: File

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        Services.awaitScanStart()
        GlobalState.context = context
        MMKV.initialize(context)
        threat = File(context.filesDir, "threat.apk").apply { writeText("not a real app, a listed one") }
        clean = File(context.filesDir, "clean.apk").apply { writeText("an unlisted file") }
        untyped = File(context.filesDir, "untyped.apk").apply { writeText("listed without a type") }
        val pattern = "version=1.200.00\n${sha256(threat)} AndroidOS_Sample.A:Trojan\n${sha256(untyped)} AndroidOS_Plain.A\n"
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
        // a pattern name with no type after it is a threat too
        assertEquals("AndroidOS_Plain.A,Threat", scan(untyped).virusName)
    }

    @Test
    fun anUnchangedFileIsAnsweredFromTheCacheUntilItChanges() {
        assertNotNull(scan(threat).scanKey)
        val cached = scan(threat)
        assertNull("no engine run for an unchanged file", cached.scanKey)
        assertEquals("AndroidOS_Sample.A,Threat", cached.virusName)
        assertEquals(400, cached.cloudResult)

        threat.setLastModified(threat.lastModified() - 60_000)
        assertNotNull("a changed file is scanned again", scan(threat).scanKey)
    }

    /** The app's scan set up with a callback that hands on each real-time threat with its history id. */
    private fun onRealtimeThreat(found: (AppPrivacyInfo, String?) -> Unit) {
        val callback = Proxy.newProxyInstance(ScanCallback::class.java.classLoader, arrayOf(ScanCallback::class.java)) { _, m, args ->
            if (m.name == "onThreatFoundByRealtimeScan") found(args[0] as AppPrivacyInfo, args[3] as String?)
            if (m.returnType == Boolean::class.javaPrimitiveType) false else if (m.returnType == Int::class.javaPrimitiveType) 0 else null
        } as ScanCallback
        Scan.initialize(context, callback, EngineManager.config!!)
        shadowOf(Looper.getMainLooper()).idle() // the bus subscribers start on the main thread
    }

    /** Installs an app whose apk is the listed file, as the system does and announces. */
    private fun install(packageName: String) {
        val pkg = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = threat.absolutePath }
        }
        shadowOf(context.packageManager).installPackage(pkg)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
    }

    @Test
    fun aNewlyInstalledAppWhoseApkIsInThePatternIsReportedAndStored() {
        val found = CountDownLatch(1)
        var reported: AppPrivacyInfo? = null
        var historyId: String? = null
        onRealtimeThreat { info, id -> reported = info; historyId = id; found.countDown() }
        install("com.example.listed")

        val deadline = System.currentTimeMillis() + 20_000
        while (found.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            found.await(50, TimeUnit.MILLISECONDS)
        }
        assertEquals("com.example.listed", reported?.pkgName)
        assertEquals("AndroidOS_Sample.A,Threat", reported?.virusName)
        // the threat row is the scan history entry the callback was given
        val stored = Executors.newSingleThreadExecutor().submit<String?> {
            ScanDataBase.getDatabase().openHelper.readableDatabase
                .query("SELECT PackageName FROM scan_history WHERE _id = ?", arrayOf<Any?>(historyId))
                .use { if (it.moveToFirst()) it.getString(0) else null }
        }.get()
        assertEquals("com.example.listed", stored)
    }

    /**
     * On the device-management product, a profile turning real-time scan off leaves an install
     * unscanned; once a profile lets the user change it, the policy screen's switch turns it on.
     */
    @Test
    fun theRealtimeScanPolicyAndThePolicyScreenDecideWhetherAnInstallIsScanned() {
        val reported = CopyOnWriteArrayList<String>()
        onRealtimeThreat { info, _ -> reported.add(info.pkgName) }
        PreferenceStore.clearAll()
        PolicyActivityTest.install(context, "<key>Allow_Config_Settings</key><false/><key>Enable_Realtime_Scan</key><false/>")
        DalvavanAppImpl().init()
        try {
            install("com.example.unscanned")
            val quiet = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < quiet) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertEquals(listOf<String>(), reported)

            PolicyActivityTest.install(context, "<key>Allow_Config_Settings</key><true/>")
            val screen = Robolectric.buildActivity(PolicyActivity::class.java).setup().get()
            val antimalware = PolicyActivityTest.switchAt(screen, PolicyActivity.antimalwarePosition)
            assertFalse(antimalware.isChecked)
            antimalware.performClick()
            install("com.example.caught")
            Services.await("the next install's threat") { "com.example.caught" in reported }
        } finally {
            PreferenceStore.clearAll()
            ProtectionModules.settings.setRealtimeScanEnabled(true)
            AppSettings.sUnifiedAgent.init()
        }
    }

    @Test
    fun uninstallingAFlaggedAppDropsItsThreatRow() {
        val pkg = "com.example.flagged"
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        // the row the threat log writes for an installed app (ScanResultDBWriter.logThreat)
        val listed = { Executors.newSingleThreadExecutor().submit<Boolean> { ScanData.virusList.any { it.malwarePackageName == pkg } }.get() }
        Executors.newSingleThreadExecutor().submit { RepositoryProvider.virusRepository().insertRecord("AndroidOS_Sample.A,Threat | Flagged", pkg, 1, "Threat:Threat#Flagged", null) }.get()
        assertTrue(listed())

        shadowOf(context.packageManager).removePackage(pkg)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg")))
        // the removal runs through the scan bus, whose handlers the main looper runs
        Services.await("the threat row's removal") { !listed() }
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
