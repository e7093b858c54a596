/*
 * Runs a scan-pattern update as an Android lifecycle service that stops itself once the work is
 * done or turned down. Bus listeners set up at construction end the service when certain events
 * arrive, and they live until onDestroy cancels their shared job. Each start command checks its
 * preconditions in turn; the first one that fails reports a result code through Scan.callback and
 * stops the service. If every check passes, any earlier task is cancelled and a new
 * UpdatePatternTask is started.
 */
package com.pelsavio.tmmssuite.scan.internal.update

import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.pelsavio.android.base.bus.TmBus2
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import app.settings.MarsClientConfig
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class UpdatePatternService : LifecycleService() {
    private var task: UpdatePatternTask? = null

    private val job: CompletableJob = TmBus2.createJob()

    init {
        Scan.bus.apply {
            // Runs on the main thread under the shared job, so cancelling the job in onDestroy
            // ends this collector. The filter compares exact classes, so subclasses of
            // UpdateBusHandler do not match.
            scope.launch(job + Dispatchers.Main) {
                events
                    .filter { v -> v::class.java == UpdateBusHandler::class.java }
                    .cancellable()
                    .collectLatest {
                        stopSelf()
                    }
            }
        }

        Scan.bus.apply {
            scope.launch(job + Dispatchers.Main) {
                events
                    .filter { v -> v::class.java == UpdateModule::class.java }
                    .cancellable()
                    .collectLatest {
                        // The running task is cancelled before the service stops, so the update
                        // does not go on after the service is gone.
                        task?.cancelUpdate()
                        stopSelf()
                    }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        TmBus2.cancelJob(job)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (UpdateState.running.get()) {
            Log.error(TAG, "Update pattern service exit, another update is running")
            // onStartCommand runs on the main thread, so Main.immediate delivers the callback at
            // once, before stopSelf is called.
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdatePatternResult(
                    false, false, ScanPatternUpdateCode.ANOTHER_UPDATE_RUNNING, true
                )
            }
            stopSelf()
            // The result from super is thrown away, and START_NOT_STICKY is returned instead;
            // every exit path below does the same.
            return super.onStartCommand(intent, flags, startId).also {
                return START_NOT_STICKY
            }
        }

        if (!ScanPatternUpdateHelper.isScanEngineReady()) {
            Log.error(TAG, "Update pattern service exit, auto update not available")
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdatePatternResult(
                    false, false, ScanPatternUpdateCode.AUTO_UPDATE_DISABLED, true
                )
            }
            stopSelf()
            return super.onStartCommand(intent, flags, startId).also {
                return START_NOT_STICKY
            }
        }

        // A null intent or a missing extra gives 1, and only the value 2 goes through the retry
        // check.
        val updateReason =
            intent?.getIntExtra("update_reason", 1)
                ?: 1
        if (updateReason == 2) {
            // The retry is refused only while UpdateState.enabled is true; when it is false, the
            // check is skipped and the update goes ahead.
            if (UpdateState.enabled && !MarsClientConfig.canRetryUpdate()) {
                Log.error(TAG, "Update pattern service exit, retry update condition not fit")
                lifecycleScope.launch(Dispatchers.Main.immediate) {
                    Scan.callback.onUpdatePatternResult(
                        false, false, ScanPatternUpdateCode.NON_FATAL_RESULT, true
                    )
                }
                stopSelf()
                return super.onStartCommand(intent, flags, startId).also {
                    return START_NOT_STICKY
                }
            }
        }

        if (!ScanPatternUpdateHelper.hasPendingUpdate(this)) {
            Log.error(TAG, "Update pattern service exit, network not suitable")
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdatePatternResult(
                    false, false, ScanPatternUpdateCode.NETWORK_NOT_SUITABLE, true
                )
                // This runs inside the coroutine, after the callback has been delivered.
                UpdateState.enabled = false
            }
            stopSelf()
            ScanData.isLastAutoUpdateResult = false
            return super.onStartCommand(intent, flags, startId).also {
                return START_NOT_STICKY
            }
        }

        // Only one task is kept; a new start replaces the old task and cancels it.
        task?.cancelUpdate()
        task = UpdatePatternTask(this, false)
        Log.error(TAG, "Update pattern service trigger task start!")
        // The flag is true only when the extra is present and set to true; a null intent gives
        // false.
        task!!.startUpdate(intent?.getBooleanExtra("first_trigger", false) == true)
        return super.onStartCommand(intent, flags, startId).also {
            return START_NOT_STICKY
        }
    }

    companion object {

        private const val TAG = "UpdatePattern"
    }
}
