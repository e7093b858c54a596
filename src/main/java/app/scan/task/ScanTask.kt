/*
 * Runs the Mars scan on one ScanTarget and queues a PostScanTask for its result. Without a
 * ScanAgent2 it is a realtime scan. A realtime scan runs only when the engine reports stopped and
 * realtime scanning is on, and it holds Scan.activeFlag while scanning. Agent scans and realtime
 * scans keep separate counters.
 */
package app.scan.task

import app.zenderen.NetworkUtil
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.core.MarsScanner
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.internal.core.ThreadPoolManager
import model.ScanTarget

class ScanTask @JvmOverloads constructor(private var agent: ScanAgent2?, private var target: ScanTarget) : Runnable {
    override fun run() {
        Log.debug(LOG_TAG, "start scan task...")

        val agentless = agent == null
        if (agentless) {
            // Returns unless the engine callback reports stopped and realtime scanning is enabled.
            if (!Scan.engineCallback.isStopped() || !ScanSettings.isRealtimeScan) {
                return
            } else {
                Scan.activeFlag.set(true)
            }
        }
        // call mars sdk
        val scanner = MarsScanner()
        // Live mode needs network access (with no agent or an active agent) and a file name ending
        // in .apk, case ignored.
        val live = canScanLocally(agent) && target.file?.getName()?.endsWith(".apk", true) == true
        scanner.scan(target, live, agentless)

        val scanStatus = target.cloudStatusCode
        Log.info(LOG_TAG, "Target Mars Query Status is: $scanStatus")
        // 200 means a cloud verdict, and 0 with a non-zero result code means a local one. 404, or
        // 0 on its own, passes silently. Any other status is logged and agent.onStart() is called.
        if (scanStatus == 200) {
            Log.info(LOG_TAG, "Target: " + target.file?.absolutePath + " , is checked by marssdk (cloud)")
        } else if (scanStatus == 0 && target.marsResultCode != 0) {
            Log.info(LOG_TAG, "Target: " + target.file?.absolutePath + " , is checked by marssdk (local)")
        } else if (scanStatus == 404 || scanStatus == 0) {
            // ok
        } else {
            Log.warn(LOG_TAG, "error occurred from mars for file: " + target.file?.absolutePath)

            agent?.onStart()
        }

        ScanData.latestScanTime = System.currentTimeMillis()
        if (agentless) {
            Scan.activeFlag.set(false)
            ScanData.latestScannedCount++
        } else {
            ScanData.latestManualScanTime = ScanData.latestScanTime
            ScanData.scanCounter.incrementAndGet()
            ScanData.latestInexactScannedCountForRestore++
        }

        // call post-scan task
        val task = PostScanTask(agent, target)
        // Post-processing runs on the pool's post-scan queue, not on this thread.
        ThreadPoolManager.instance.addPostScanTask(task)
    }

    private fun canScanLocally(agent: ScanAgent2?): Boolean {
        // Gives network availability only when there is no agent or the agent is active; an
        // inactive agent always gets false.
        return if (agent == null || agent.isActive()) {
            NetworkUtil.isNetworkAvailable()
        } else {
            false
        }
    }

    companion object {
        private val LOG_TAG = ScanTask::class.java.simpleName
    }
}
