/*
 * Runs one manual scan from start to finish. startScan sets the shared scanning flag, shows a
 * foreground notification and starts a worker thread. That thread's runScanTask clears earlier
 * results and resets the ScanData counters, then launches a ScanHostTask in AppScope, which
 * reports back through the ScanAgent2 callbacks. onFinish adds to the target total and onResult
 * adds to the finished count, feeding updateProgress, which publishes progress and counts down a
 * shared latch. When the latch opens, finishScan publishes the final status; cancelScanAsync can
 * open the latch early while holding a lock that runScanTask waits on.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import android.content.Context
import app.zenderen.GlobalState
import com.pelsavio.android.base.bus.TmBus
import com.pelsavio.android.base.bus.TmBus2
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.constants.ScanStatus
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.core.host.ScanHostTask
import com.pelsavio.tmmssuite.scan.internal.database.extradb.ExtraDataBase
import app.model.EngineManager
import events.ScanProgressEvent
import events.ScanStatusEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.RepositoryProvider
import scope.AppScope

class ScanAgent : ScanAgent2 {

    companion object {
        private const val TAG = "ScanAgent"

        /**
         * Kept in the companion, so every instance shares it. runScanTask passes this shared agent
         * to ScanHostTask.scan, and updateProgress cancels through it.
         */
        private lateinit var agent: ScanAgent
        /**
         * cancelScanAsync holds the write lock while it cancels. runScanTask briefly takes the
         * read lock, so a new scan cannot reset its state while a cancellation is still running.
         */
        private val instanceLock = ReentrantReadWriteLock()

        /**
         * Holds the latch of the most recent runScanTask, where cancelScanAsync and getScanLatch
         * can reach it. It is not cleared after the scan ends.
         */
        private var scanLatch: CountDownLatch? = null

        /**
         * This is synchronized on the companion, so two callers cannot both build a new agent. The
         * first call creates one, and calls made during a scan get that same agent. Once
         * finishScan clears scanning, scanStarted is true, so the next call replaces the agent.
         */
        @Synchronized
        fun getOrCreateAgent(): ScanAgent {
            // a new agent is made when none exists yet or the last one has already run a scan that is over
            if (!::agent.isInitialized || (!Scan.scanning.get() && agent.scanStarted)) {
                agent = ScanAgent()
            }
            Log.debug(TAG, "get instance: $agent")
            return agent
        }

        fun getScanLatch(): CountDownLatch? {
            return scanLatch
        }
    }

    /**
     * finishedTargetCount counts onResult calls and totalTargetCount counts onFinish calls.
     * Progress is the ratio of the two.
     */
    private var finishedTargetCount = 0
    private var totalTargetCount = 0
    private var errorCount = 0
    private var lastErrorTime = 0L
    private var costTime = 0L
    private var currentFile: String? = null
    private var currentPath: String? = null
    /**
     * Set only when updateProgress cancels because isActive turned false. It makes finishScan
     * publish ERROR_STOPPED instead of FINISHED.
     */
    private var stopped = false
    private var scanStarted = false
    private var progress = 0
    /**
     * Stays false until ScanHostTask.scan has returned. Until then, equal counts in updateProgress
     * do not count the latch down, since more targets may still be announced.
     */
    private var hostTaskDone = false

    /**
     * Stays true until onStart has run 7 times with no gap of 60 s or more between consecutive
     * calls.
     */
    override fun isActive(): Boolean {
        return errorCount < 7
    }

    /**
     * This shares the agent's monitor with the block in runScanTask, so the count check and the
     * count-down cannot interleave. Every call is counted, but the current file and the progress
     * change only while scanning and only when path is non-null.
     */
    @Synchronized
    override fun onResult(path: String?, pkg: String?, virusName: String?, category: Int?, costTime: Long?) {
        Log.debug(TAG, "finishedOneFile:$path;current index:$finishedTargetCount")
        finishedTargetCount++
        if (Scan.scanning.get() && path != null) {
            currentFile = path
            currentPath = pkg
            updateProgress()
        }
    }

    /**
     * For example, calls at 0 s, 10 s and 70 s give counts of 1 and then 2. At the third call 70 −
     * 10 ≥ 60, so the count resets and becomes 1 again.
     */
    override fun onStart() {
        val time = System.currentTimeMillis()
        if (time - lastErrorTime >= 60 * 1000L) {
            errorCount = 0
        }

        errorCount++
        lastErrorTime = time
        if (errorCount >= 7) {
            Log.warn(TAG, "Reach MAX mars error number.")
        }
    }

    /**
     * Each call adds one to the total that updateProgress divides by.
     */
    override fun onFinish() {
        totalTargetCount++
    }

    override fun isCancelled(): Boolean {
        return Scan.scanning.get().not()
    }

    /**
     * Adds up the reported durations; finishScan logs the sum.
     */
    override fun onTimeUpdate(time: Long?) {
        synchronized("SCAN_COST_TIME_KEY") {
            if (time != null) {
                costTime += time
            }
        }
    }

    fun getProgress(): Int {
        return progress
    }

    /**
     * Runs on the scan thread once the latch opens. It copies scanCounter into latestScannedCount
     * before zeroing it. Clearing scanning lets getOrCreateAgent build a fresh agent, and progress
     * is forced to 100 and published before the final status.
     */
    private fun finishScan() {
        ScanData.latestScannedCount = ScanData.scanCounter.get()
        ScanData.scanCounter.set(0)
        ScanData.latestInexactScannedCountForRestore = 0
        Scan.scanning.set(false)
        progress = 100
        publishProgress()
        publishStatus(if (stopped) ScanStatus.ERROR_STOPPED else ScanStatus.FINISHED)
        Log.debug(TAG, "Manual Scan: $costTime ms")
        Log.debug(
            TAG,
            "Manual Scan: finish with $finishedTargetCount targets scanned, ${ScanData.virusCount} threat, ${ScanData.highPrivacyRiskCount} highPrivacy, ${ScanData.mediumPrivacyRiskCount} mediumPrivacy, ${ScanData.lowPrivacyRiskCount} lowPrivacy" + "${ScanData.cleanerPuaCount} cleanerPUA",
        )
        ScanSettings.patternVersion = null
        Scan.callback.onManualScanComplete(finishedTargetCount)
    }

    /**
     * Defaults to scanning apps only. init turns this off when SD card scanning is on with any
     * option other than ONLY_APKS.
     */
    private var scanAppsOnly = true
    private var scanExternal = false

    init {
        scanExternal = ScanSettings.isSdCardScan
        if (scanExternal) {
            if (ScanSettings.sdCardScanOption != SdCardScanOption.ONLY_APKS) {
                scanAppsOnly = false
            }
        }
    }

    /**
     * For example, 3 of 8 gives 37, and 0 of 200 gives 0, which is raised to 1. With a total of 0
     * the float division gives Infinity, which toInt turns into Int.MAX_VALUE and the clamp brings
     * down to 100. Progress is published only when it grows.
     */
    private fun updateProgress() {
        var curProgress = (finishedTargetCount * 1.0f / totalTargetCount * 100).toInt()

        if (curProgress == 0) {
            curProgress = 1
        }

        if (curProgress > 100) {
            curProgress = 100
        }

        if (curProgress > progress) {
            progress = curProgress
            publishProgress()
        }

        if (!isActive()) {
            Log.warn(TAG, "Stop privacy scanning due to network error")
            stopped = true
            agent.cancelScanAsync()
        }

        // This is the second latch count-down, and it happens only after the host task is done and
        // every announced target has a result.
        if (hostTaskDone && finishedTargetCount == totalTargetCount) {
            scanLatch?.countDown()
        }
    }

    /**
     * Posts the same event to both buses, then calls each registered callback on the main
     * dispatcher with the values the fields hold when the coroutine runs.
     */
    @Synchronized
    fun publishProgress() {
        Log.info("ScanAgent: publish progress:$progress")
        TmBus.default.post(
            ScanProgressEvent(progress, currentFile, currentPath, finishedTargetCount, totalTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount),
        )
        TmBus2.getInstance().post(
            event = ScanProgressEvent(progress, currentFile, currentPath, finishedTargetCount, totalTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount)
        )
        AppScope.scope.launch(kotlinx.coroutines.Dispatchers.Main.immediate) {
            Scan.callbacks.forEach {
                it.onItemScanned(getProgress(), currentFile, currentPath, finishedTargetCount, totalTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount)
            }
        }
    }

    @Synchronized
    fun publishStatus(status: ScanStatus) {
        TmBus.default.post(
            ScanStatusEvent(status, finishedTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount),
        )
        TmBus2.getInstance().post(
            event = ScanStatusEvent(status, finishedTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount),
        )
        AppScope.scope.launch(Dispatchers.Main.immediate) {
            Scan.callbacks.forEach {
                it.onStatusChanged(status, finishedTargetCount, ScanData.virusCount, ScanData.currentPrivacyCount, ScanData.cleanerPuaCount)
            }
        }
    }

    /**
     * A call made while scanning is running only logs. Otherwise the worker thread blocks in
     * runScanTask until the latch opens, then runs finishScan and stops the foreground
     * notification.
     */
    @Synchronized
    fun startScan() {
        if (Scan.scanning.get()) {
            Log.debug(TAG, "Scan Agent is running...")
        } else {
            scanStarted = true
            Log.error(TAG, "Scan Agent, scanExternal: $scanExternal, scanAppsOnly: $scanAppsOnly")

            Scan.scanning.set(true)

            Scan.callback.onManualScanStart()

            val context: Context? = GlobalState.context
            if (context != null) {
                with(ScanGuardService) { startForegroundNotification(context) }
            }

            val scanAgent = this
            //do scan in background
            Thread {
                scanAgent.runScanTask()
                scanAgent.finishScan()
                with(ScanGuardService) {
                    postStopForeground()
                }
            }.start()
        }
    }

    //do scan here
    private fun runScanTask() {
        Log.debug(TAG, "start ScanTask")
        RepositoryProvider.virusRepository().deleteAllData()
        RepositoryProvider.privacyRepository().deleteAll()
        ExtraDataBase.getInstance().deleteAllData()

        // waits until a running cancellation has released the write lock
        instanceLock.read { }
        // The latch needs two count-downs before the scan thread moves on: one when the host task
        // returns, and one when finishedTargetCount reaches totalTargetCount after the host task has returned.
        val latch = CountDownLatch(2)
        scanLatch = latch
        ScanData.scannerPriorityCount = 3000
        ScanData.scanCounter.set(0)
        ScanData.latestInexactScannedCountForRestore = 0
        ScanData.virusCount = 0
        ScanData.highPrivacyRiskCount = 0
        ScanData.mediumPrivacyRiskCount = 0
        ScanData.lowPrivacyRiskCount = 0
        ScanData.cleanerPuaCount = 0
        AppScope.scope.launch {
            val scanTask = ScanHostTask(scanAppsOnly, ScanSettings.patternVersion)
            scanTask.scan(agent)
            ScanTaskFacade.stopPool()
            synchronized(this@ScanAgent) {
                hostTaskDone = true
                latch.countDown()
                // When every reported target already has a result, updateProgress will not count
                // down, so the second count-down is done here. Without it, await would block forever.
                if (finishedTargetCount == totalTargetCount) {
                    latch.countDown()
                }
            }
        }
        scanLatch!!.await()
    }

    @Synchronized
    fun cancelScanAsync() {
        Thread {
            try {
                instanceLock.writeLock().lock()
                Log.info(TAG, "Scan cancellation begin...")
                ScanTaskFacade.startPool()

                EngineManager.cancelScanJobs()
                // The count is read once; a count of 2, for example, leads to two count-downs and
                // a count of 0. Without a latch, nothing is counted down.
                val scanTargetCount = if (scanLatch != null) scanLatch!!.getCount().toInt() else 0
                for (i in 0 until scanTargetCount) {
                    scanLatch?.countDown()
                }
            } finally {
                instanceLock.writeLock().unlock()
            }
            ScanTaskFacade.stopPool()
            Log.info(TAG, "Scan cancellation complete...")
        }.start()
    }
}
