/*
 * Wires the scan engine to app events and holds the shared scan state. initialize stores the
 * ScanCallback, loads feature flags and starts the engine on an IO coroutine, registers a package
 * add/remove receiver, and subscribes three bus handlers. File scan requests and AppPackage events
 * become ScanTarget objects queued through ScanTaskFacade. SecondaryAppPackage events delete
 * stored virus or privacy records and lower ScanData counters on the main thread. The scanning and
 * activeFlag atomics together decide whether a new scan may start, and initialize must run before
 * the removal handler reads callback.
 */
package com.pelsavio.tmmssuite.scan.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelsavio.android.base.bus.TmBus
import com.pelsavio.android.base.bus.TmBus2
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.task.Scheduler
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent
import com.pelsavio.tmmssuite.scan.internal.core.ScanProgressListener
import com.pelsavio.tmmssuite.scan.internal.core.ScanTaskFacade
import com.pelsavio.tmmssuite.scan.internal.database.extradb.ExtraDataRemover
import com.pelsavio.tmmssuite.scan.internal.database.virusdb.VirusDataBase
import com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap.MarsBitmapExtractor
import com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap.MarsBitmapPatternParser
import com.pelsavio.tmmssuite.scan.internal.receiver.ScanPackagesReceiver
import scanconfig.EngineConfig
import app.model.EngineManager
import app.db.VirusEntry
import event.ScanRefreshEvent
import feature.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.scan3.EngineListener
import app.scan3.ScanCallback
import app.pkginfo.AppPackage
import app.pkginfo.SecondaryAppPackage
import repository.RepositoryProvider
import request.FileScanRequest
import scope.AppScope
import app.stub.DefaultAppCallback
import model.ScanTarget
import app.zenderen.PackageUtil
import app.zenderen.GlobalState
import functions.Callback
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

object Scan {

    /**
     * Each read calls EngineManager.startEngine() again; no engine reference is kept here.
     */
    @JvmStatic
    val scanEngine: ScanEngine?
        get() = EngineManager.startEngine()

    @JvmStatic
    fun initEngine(
        engineConfig: EngineConfig,
        onInit: ((Boolean) -> Unit)? = null) {
        // Wraps the optional lambda in the library Callback interface; a null onInit passes null
        // to reload.
        EngineManager.reload(engineConfig, onInit?.let { f -> object : Callback<Boolean, Unit> { override fun invoke(arg1: Boolean) = f(arg1) } })
    }

    /**
     * Synchronized so listeners can be added and removed from different threads; iterating it
     * still needs a lock on the list itself.
     */
    var callbacks = Collections.synchronizedList(mutableListOf<ScanProgressListener>())

    @JvmStatic
    val bus = TmBus2()
    private val packageReceiver = ScanPackagesReceiver()
    @JvmStatic
    var engineCallback: EngineListener = DefaultAppCallback()
    /**
     * isBusy counts either flag as busy, while isScanning reports only this one.
     */
    var scanning = AtomicBoolean(false)
    var activeFlag = AtomicBoolean(false)

    @JvmStatic
    val isScanning: Boolean
        get() {
            return scanning.get()
        }

    @JvmStatic
    fun isBusy(): Boolean {
        return scanning.get() || activeFlag.get()
    }

    @JvmStatic
    fun requestStorageScan(path: String) {
        // The size slot carries the current time negated, which is nonzero, so the request passes
        // the size != 0L check in the subscriber and is stored as pendingScanTime.
        bus.post(event = FileScanRequest(path, System.currentTimeMillis() * -1))
    }

    @JvmStatic
    val scanCount: Int
        get() {
            return ScanAgent.getOrCreateAgent().getProgress()
        }

    @JvmStatic
    fun refreshScanState() {
        // Both bus implementations receive the refresh event so subscribers of either see it
        // before the agent starts scanning.
        TmBus2.getInstance().post(event = ScanRefreshEvent())
        TmBus.default.post(ScanRefreshEvent())

        ScanAgent.getOrCreateAgent().startScan()
    }

    @JvmStatic
    fun stopAgent() {
        ScanAgent.getOrCreateAgent().cancelScanAsync()
    }

    @JvmStatic
    fun unregisterCallback(cb: ScanProgressListener) {
        callbacks.remove(cb)
    }

    @JvmStatic
    fun scheduleEngineContext(auth: String) : Boolean {
        // Returns true only when scheduleTask returns 100; any other code is logged and counts as
        // failure.
        return Scheduler.scheduleTask(
            "_updateEngineContext.ams",
            0,
            0,
            Bundle().also { it.putString("UploadTelemetryAuth", auth) }
        ).also {
            Log.d("TMMS,Scan", "Scheduler.scheduleTask return $it")
        } == 100
    }

    /**
     * Assigned by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var callback: ScanCallback

    @SuppressLint("PackageManagerGetSignatures")
    private fun scanPackage(packageName: String) {
        TmBus2.getInstance().post(event = ScanRefreshEvent())
        TmBus.default.post(ScanRefreshEvent())

        // Lookup exceptions are logged and give null, and a null context also gives null, so the
        // check below skips the scan in both cases.
        val packageInfo: PackageInfo? = try {
            GlobalState.context?.packageManager?.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // only packages that are not skipped by the app list check are scanned
        if (packageInfo?.applicationInfo != null && !PackageUtil.isSystemApplicationInfo(packageInfo.applicationInfo)) {
            // Queues the installed APK at sourceDir as a real-time scan of an installed app.
            val task = ScanTarget()
            task.file = File(packageInfo.applicationInfo.sourceDir)
            task.packageInfo = packageInfo
            task.source = "Installed"
            task.trigger = "RealTimeScan"
            ScanTaskFacade.submitTarget(task)
        }
    }

    @JvmStatic
    fun initialize(context: Context, callback: ScanCallback, config: EngineConfig) {
        // Stored first because the SecondaryAppPackage handler reads callback later.
        this.callback = callback
        callback.migrate()

        // Starts a scan only when neither flag is set, so the delayed migration rescan does not
        // overlap a running scan.
        fun startScanScheduling() {
            if (!isBusy()) {
                engineCallback.startScan()
                refreshScanState()
            }
        }
        // Runs off the main thread, so initialize returns before the engine has started or flags
        // have loaded.
        AppScope.scope.launch(Dispatchers.IO) {
            FeatureFlags.load()

            EngineManager.config = config
            EngineManager.startEngine()

            try {
                when {
                    // After migration from an older version a scan is posted to the main looper
                    // 5000 ms later; the flag is cleared right after, so it fires once.
                    VirusDataBase.rescanRequired -> {
                        Log.d("TMMS,Scan", "run manual update & manual scan by old version migration")
                        Handler(Looper.getMainLooper()).postDelayed({
                            startScanScheduling()
                        }, 5000)
                    }
                }

                VirusDataBase.rescanRequired = false
                // If extraction throws, reload is skipped and the catch only logs.
                MarsBitmapExtractor.extract()
                MarsBitmapPatternParser.instance.reload()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // restore the scanned count
        if (ScanData.latestInexactScannedCountForRestore != 0) {
            // A nonzero saved count is restored once and then zeroed; for example 42 becomes
            // latestScannedCount and the saved value becomes 0.
            ScanData.latestScannedCount = ScanData.latestInexactScannedCountForRestore
            ScanData.latestInexactScannedCountForRestore = 0
        }

        // monitor installation/uninstallation
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // Package broadcasts carry a package: data URI, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("package")
        context.registerReceiver(packageReceiver, filter)

        // A receiver of async scan requests from TMBus
        bus.subscribe(Job(), FileScanRequest::class.java) { fileRequest ->
            val path = fileRequest.path
            // Null or empty paths and zero sizes are dropped; requests from requestStorageScan
            // always carry a negative size.
            if (!path.isNullOrEmpty() && fileRequest.size != 0L) {
                val task = ScanTarget()
                task.file = File(fileRequest.path)
                task.pendingScanTime = fileRequest.size
                task.scanType = 2
                task.source = "Storage"
                task.trigger = "RealTimeScan"
                ScanTaskFacade.submitTarget(task)
            }
        }

        // Each AppPackage event goes to scanPackage, which posts refresh events before looking the
        // package up.
        bus.subscribe(Job(), AppPackage::class.java) { event ->
            scanPackage(event.packageName)
        }

        // The bus delivers on the main thread, which Room refuses: the lookups and deletes run on IO.
        bus.subscribe(Job(), SecondaryAppPackage::class.java) { event -> AppScope.scope.launch(Dispatchers.IO) {
            val packageName = event.packageName
            // A flag turns false only when the package is gone and no matching record exists,
            // which skips the counter update and callback.
            var virusRecoveredFlag = true
            var privacyRecoveredFlag = true

            val virusRepository = RepositoryProvider.virusRepository()
            // The branches are exclusive: a package with a virus record never reaches the privacy
            // cleanup.
            if (virusRepository.containsId(packageName)) {
                val entryAll = virusRepository.all
                var entryTmp: VirusEntry? = null
                // Keeps the first entry whose malware package name matches; entryTmp stays null
                // when none does.
                for (entry in entryAll) {
                    if (entry?.malwarePackageName == packageName) {
                        entryTmp = entry
                        break
                    }
                }

                try {
                    // If the package is still installed, every record with its name is deleted; if
                    // it is gone, NameNotFoundException deletes only the matched entry by id.
                    context.packageManager.getPackageInfo(packageName, 0)
                    virusRepository.deleteDataByPkgName(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    if (null != entryTmp) {
                        virusRepository.deleteDataById(entryTmp!!.id)
                    } else {
                        virusRecoveredFlag = false
                    }
                }

                // Counters change only for packages not on the approved list, and run on the main
                // thread.
                if (virusRecoveredFlag && !RepositoryProvider.trustRepository().isPackageApproved(packageName)) {
                    AppScope.scope.launch(Dispatchers.Main.immediate) {
                        ScanData.virusCount -= 1
                        // The match ignores case, so the cleaner PUA count also drops whenever the
                        // entry's malware info names that family.
                        if (entryTmp?.malwareInfo?.contains("AndroidOS_FakeAdAlertCleaner", true) == true) {
                            ScanData.cleanerPuaCount -= 1
                        }
                        callback.onVirusAppRemoved(packageName)
                    }
                }
            } else {
                val privacyRepository = RepositoryProvider.privacyRepository()
                val riskLevel = privacyRepository.getRiskLevel(packageName)
                // Only levels of zero or above are processed; levels 1, 2 and 3 lower the low,
                // medium and high counters, and any other level changes none.
                if (riskLevel >= 0) {

                    try {
                        context.packageManager.getPackageInfo(packageName, 0)
                        privacyRepository.deleteDataByPkgName(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        val entry = privacyRepository.getAllRecords().firstOrNull {
                            it.pkgName == packageName
                        }
                        if (null != entry) {
                            privacyRepository.deleteDataById(entry.id)
                        } else {
                            privacyRecoveredFlag = false
                        }
                    }

                    if (privacyRecoveredFlag) {
                        if (!RepositoryProvider.trustRepository().isPackageApproved(packageName)) {
                            AppScope.scope.launch(Dispatchers.Main.immediate) {
                                when (riskLevel) {
                                    1 -> ScanData.lowPrivacyRiskCount -= 1
                                    2 -> ScanData.mediumPrivacyRiskCount -= 1
                                    3 -> ScanData.highPrivacyRiskCount -= 1
                                }
                            }
                        }
                        // Unlike the virus branch, this callback fires even for approved packages,
                        // and it runs on the IO coroutine rather than the main thread.
                        callback.onPrivacyAppRemoved(packageName)
                    }
                }
            }

            // Runs for every SecondaryAppPackage event, whichever branch ran and whether or not a
            // record was found, unless an earlier step throws.
            ExtraDataRemover.deleteByPackageName(packageName)
        } }
    }
}
