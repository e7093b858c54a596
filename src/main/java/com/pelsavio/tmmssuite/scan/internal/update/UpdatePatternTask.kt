/*
 * Runs a pattern update for the scan engine on a background coroutine and reports what happened.
 * startUpdate refuses to start while the shared UpdateState.running flag is set. Otherwise it
 * launches a coroutine that waits for first-run setup and then calls executeUpdate. executeUpdate
 * waits for the scanner to go idle and hands the engine to runEngineUpdate, where the configured
 * update mode picks which server or servers to try. The resulting code drives Scan.callback, the
 * history written by notifyStatus, the last-update bookkeeping, cache clearing and feedback
 * events. cancelUpdate stops the engine update and cancels the scope, and every reported outcome
 * ends with registerBusListener.
 */
package com.pelsavio.tmmssuite.scan.internal.update

import android.content.Context
import com.pelsavio.android.base.bus.TmBus
import com.pelsavio.android.base.util.Log
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.update.UpdateResult
import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.cache.ScanCacheDB
import app.zenderen.DeviceIdGenerator
import app.model.EngineManager
import app.storage.ScanFeatureManager
import feedback.PatternUpdateEvent
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import app.settings.MarsClientConfig
import org.greenrobot.eventbus.EventBus
import event.ScanRefreshEvent
import repository.RepositoryProvider

/**
 * autoUpdate chooses the history record type in notifyStatus and is passed negated as the last
 * argument of every Scan.callback start and result call.
 */
internal class UpdatePatternTask(val context: Context, private val autoUpdate: Boolean) {

    /**
     * SupervisorJob keeps one failed update from cancelling the scope. The handler turns any
     * uncaught exception into an INTERNAL_ERROR result, a history record and a feedback event with
     * code -1. Cancellation never reaches the handler, and by the time the handler runs, the
     * finally block in startUpdate has already cleared running.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + object : CoroutineExceptionHandler, AbstractCoroutineContextElement(
            CoroutineExceptionHandler.Key
        ) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
                Scan.callback.onUpdatePatternResult(false, true, ScanPatternUpdateCode.INTERNAL_ERROR, !autoUpdate)
                EventBus.getDefault().post(PatternUpdateEvent(-1))
                registerBusListener()
                notifyStatus(autoUpdate, ScanPatternUpdateCode.INTERNAL_ERROR)
            }
        }
    )

    companion object {
        private const val TAG = "UpdatePattern"
    }

    /**
     * Synchronized on this instance, so a start and a cancel on the same task do not interleave.
     * The running flag lives in UpdateState and is shared by all instances, so a second task is
     * refused with ANOTHER_UPDATE_RUNNING and no retry.
     */
    @Synchronized
    fun startUpdate(firstBgTrigger: Boolean = false) {
        // Posted before the running check, so it goes out even when the request is refused.
        TmBus.default.post(ScanRefreshEvent())
        if (UpdateState.running.get()) {
            val code: ScanPatternUpdateCode = ScanPatternUpdateCode.ANOTHER_UPDATE_RUNNING
            notifyStatus(autoUpdate, code)
            Scan.callback.onUpdatePatternResult(false, false, code, !autoUpdate)
            Log.error("UpdatePattern", "Update pattern task exit, another update is running")
            registerBusListener()
        } else {
            scope.launch {
                try {
                    // update flag
                    UpdateState.running.set(true)
                    ScanData.setUpdateNeverExecuted(false)
                    Scan.callback.onUpdatePatternStart(!autoUpdate, firstBgTrigger)
                    // set when the first-run init finished while waiting
                    var initFinished = false
                    //wait for init, if the isFirstRun is true
                    if (ScanSettings.isFirstRun) {
                        // Polls every 500 ms for at most 50 rounds, so the wait for first-run
                        // setup lasts at most about 25 seconds, and the update goes ahead even if
                        // setup never finishes.
                        for (i in 0..49) {
                            delay(500L)
                            if (!ScanSettings.isFirstRun) {
                                initFinished = true
                                break
                            }
                        }
                    }

                    val patternVersion = EngineManager.startEngine()?.getPatternVersion()
                    // A missing pattern version, or one equal to the fixed string below, marks the
                    // device as first run for the length of the update. isFirstRun is cleared
                    // again right after executeUpdate returns.
                    if (patternVersion.isNullOrEmpty()
                        || patternVersion == "1.100.00") {
                        ScanSettings.isFirstRun = true
                    }

                    Log.error("UpdatePattern", "Update pattern task try to execute")
                    val updateResult = executeUpdate()

                    // If cancelUpdate cancelled the scope meanwhile, delay or ensureActive throws
                    // and every report below is skipped. The finally block still clears running.
                    delay(500L)
                    ScanSettings.isFirstRun = false
                    ensureActive()

                    // Cleared before the callbacks run, so a callback that calls startUpdate again
                    // does not see a running update.
                    UpdateState.running.set(false)

                    if (updateResult != null) {
                        // already latest (4) counts as success (1) once init has finished
                        if (initFinished && updateResult.resultCode == 4) {
                            updateResult.resultCode = 1
                        }
                        // Only codes 1 and 4 stamp the last update time, and any other code leaves
                        // the previous time in place.
                        if (updateResult.resultCode == 1
                            || updateResult.resultCode == 4) {
                            ScanData.lastPatternUpdateTime = ScanPatternUpdateHelper.currentTimestamp()
                        }

                        Log.debug("Update Result: " + describeResult(updateResult))
                        Log.debug("Update PatternVersion: " + ScanData.patternVersion)
                        // The history record gets the same mapped code that the result callback
                        // receives below.
                        notifyStatus(autoUpdate, ScanPatternUpdateHelper.toUpdateCode(updateResult.resultCode))
                        // Cancelled (100) counts as a good last result here, alongside success and
                        // already latest.
                        if (updateResult.resultCode == 1
                            || updateResult.resultCode  == 4
                            || updateResult.resultCode  == 100) {
                            ScanData.isLastAutoUpdateResult = true
                        } else {
                            ScanData.isLastAutoUpdateResult = false
                        }
                        // Only code 1 clears the scan cache, asynchronously, and already latest
                        // (4) keeps it.
                        if(updateResult.resultCode == 1) {
                            ScanCacheDB.getInstance().clearAsync()
                        }

                        // The helper derives the success and retry flags from the raw code, and
                        // the code itself is mapped to a ScanPatternUpdateCode.
                        Scan.callback.onUpdatePatternResult(
                            ScanPatternUpdateHelper.isSuccessOrNoUpdate(updateResult.resultCode),
                            ScanPatternUpdateHelper.shouldRetry(updateResult.resultCode),
                            ScanPatternUpdateHelper.toUpdateCode(updateResult.resultCode),
                            !autoUpdate)

                        // Unlisted codes, such as 0, 2, 7, 8, 9, 10 or 20, and any unknown value,
                        // are posted as a PatternUpdateEvent carrying the raw code.
                        when (updateResult.resultCode) {
                            // success, cancelled, updating, already latest, network error, no more space
                            1,
                            100,
                            3,
                            4,
                            5,
                            6 -> {
                                Log.error("UpdatePattern", "do not feedback result, code: " + updateResult.resultCode)
                            }
                            else -> {
                                Log.error("UpdatePattern", "feedback result failure, code: " + updateResult.resultCode)
                                EventBus.getDefault().post(PatternUpdateEvent(updateResult.resultCode))
                            }
                        }
                        registerBusListener()
                        // On a first background trigger this callback follows any non-null result,
                        // whatever its code, and the auto-scan check below is skipped.
                        if(firstBgTrigger) {
                            Scan.callback.onFirstAutoPatternUpdateSuccess()
                        }else{
                            // A code of 1 with isAutoScanByValidUpdate set either fires the
                            // auto-scan callback now or, without a device id or feature support,
                            // sets isScanDelayedAfterPatternUpdate instead.
                            if (ScanSettings.isAutoScanByValidUpdate
                                && updateResult.resultCode == 1
                            ) {
                                if (DeviceIdGenerator.hasId(context)
                                    && ScanFeatureManager.get().isSupported
                                ) {
                                    Scan.callback.onValidAutoScanAvailableByPatternUpdateSuccess()
                                } else {
                                    ScanSettings.isScanDelayedAfterPatternUpdate = true
                                }
                            }
                        }
                    } else {
                        // A null result comes from the five-minute limit, the busy wait giving up,
                        // a null engine, or an engine call that yields null. It is reported as
                        // NO_UPDATE_NEEDED without retry and, unlike the other outcomes, writes no
                        // history record.
                        Scan.callback.onUpdatePatternResult(
                            false,
                            false,
                            ScanPatternUpdateCode.NO_UPDATE_NEEDED,
                            !autoUpdate
                        )
                        registerBusListener()
                    }
                } finally {
                    // Runs on success, exception and cancellation, so the shared flag cannot stay
                    // set after the coroutine ends.
                    UpdateState.running.set(false)
                }
            }
        }
    }

    /**
     * Clears running at once rather than waiting for the coroutine's finally block. With
     * cancelAndRunNew a CANCELED history record is also written, while the CANCELED callback is
     * sent either way. After scope.cancel, later startUpdate calls on this instance launch
     * nothing, so a new run needs a new UpdatePatternTask.
     */
    @Synchronized
    fun cancelUpdate(cancelAndRunNew: Boolean = false) {
        // the designated engine for update will be released as well
        EngineManager.cancelPatternUpdate()
        UpdateState.running.set(false)
        if (cancelAndRunNew) {
            notifyStatus(autoUpdate, ScanPatternUpdateCode.CANCELED)
        }
        Scan.callback.onUpdatePatternResult(false, false, ScanPatternUpdateCode.CANCELED, !autoUpdate)

        registerBusListener()
        // cancel running task
        scope.cancel()
    }

    /**
     * Returns null once 5 minutes (300000 ms) pass while the scanner stays busy or scanning. The
     * limit is checked only before the engine is called, so time spent inside runEngineUpdate is
     * not bounded by it.
     */
    private suspend fun executeUpdate(): UpdateResult? {
        val timeout = 5 * 60 * 1000L
        val startTime = System.currentTimeMillis()
        var updateResult : UpdateResult?

        while (true) {
            val curTime = System.currentTimeMillis()
            if (curTime - startTime >= timeout) {
                updateResult = null
                break
            }
            // wait while the scanner is busy or scanning
            if (Scan.isBusy() || Scan.isScanning) {
                delay(200L)
                continue
            }
            // acquire engine handle
            Log.info("Update pattern, AU mode: ${MarsClientConfig.updateMode}")
            updateResult = runEngineUpdate(EngineManager.startEngine())

            // engine stopped (10): reset the engine and retry once
            if (updateResult?.resultCode == 10) {
                // startEngine is called again with EngineManager.engine unset, and after a 1 s
                // pause the update is retried once. A second code 10 is returned unchanged.
                EngineManager.engine = null
                val backupEngine = EngineManager.startEngine()
                delay(1000L)
                updateResult = runEngineUpdate(backupEngine)
            }
            break
        }
        return updateResult
    }

    /**
     * Blocks its thread with Thread.sleep instead of suspending. While Scan.isBusy it sleeps 500
     * ms per try and gives up with null after 3600 tries, about 30 minutes. Unlike executeUpdate
     * it ignores isScanning, and a null engine makes every branch return null. The loop repeats
     * only for this busy wait.
     */
    private fun runEngineUpdate(engine : ScanEngine?): UpdateResult? {
        var updateResult : UpdateResult?
        var retry = 0
        while (true) {
            if (Scan.isBusy()) {
                // wait until the scanner is no longer busy
                Thread.sleep(500)
                retry++
                if (retry > 3600) {
                    updateResult = null
                    break
                }
                continue
            }
            // Modes 2 and 3 fall back to the other server unless the first answer is 1, 4 or 100,
            // and the fallback's result is then returned in place of the first. For example, in
            // mode 2 a mars answer of 5 leads to an AU try whose code is returned.
            when (MarsClientConfig.updateMode) {
                // AU server only
                1 -> {
                    Log.info("Update pattern from AU server: ${EngineManager.config?.auServer}")
                    Log.error(TAG, "Update pattern from mars (AU) - START, mode:${MarsClientConfig.updateMode}")
                    updateResult = engine?.updatePatternFromAU()
                    break
                }
                // mars server first, AU server second
                2 -> {
                    Log.info("Update pattern from mars server: ${EngineManager.config?.marsServer}")
                    Log.error(TAG, "Update pattern from mars - START, mode:${MarsClientConfig.updateMode}")
                    updateResult = engine?.updatePattern()
                    Log.info("Update pattern from mars server, result: ${describeResult(updateResult)}")
                    if (updateResult != null
                        && (updateResult.resultCode == 4
                        || updateResult.resultCode == 1
                        || updateResult.resultCode == 100)) {
                        break
                    }
                    Log.info("Update pattern from AU server: ${EngineManager.config?.auServer}")
                    Log.error(TAG, "Update pattern from mars (AU) - START, mode:${MarsClientConfig.updateMode}")
                    updateResult = engine?.updatePatternFromAU()
                    Log.info("Update pattern from AU server, result: ${describeResult(updateResult)}")
                    break
                }
                // AU server first, mars server second
                3 -> {
                    Log.info("Update pattern from AU server: ${EngineManager.config?.auServer}")
                    updateResult = engine?.updatePatternFromAU()
                    Log.info("Update pattern from AU server, result: ${describeResult(updateResult)}")
                    if (updateResult != null
                        && (updateResult.resultCode == 4
                        || updateResult.resultCode == 1
                        || updateResult.resultCode == 100)) {
                        break
                    }
                    Log.info("Update pattern from mars server: ${EngineManager.config?.marsServer}")
                    Log.error(TAG, "Update pattern from mars - START, mode:${MarsClientConfig.updateMode}")
                    updateResult = engine?.updatePattern()
                    Log.info("Update pattern from mars server, result: ${describeResult(updateResult)}")
                    break
                }
                else -> {
                    Log.info("Update pattern from mars server: ${EngineManager.config?.marsServer}")
                    Log.error(TAG, "Update pattern from mars - START, mode:${MarsClientConfig.updateMode}")
                    updateResult = engine?.updatePattern()
                    Log.error(TAG, "[Update Pattern] resultCode:${updateResult?.resultCode}, networkErrorMsg:${updateResult?.networkErrorMsg}, patternInfo:${updateResult?.patternInfo}")
                    break
                }
            }
        }
        return updateResult
    }

    /**
     * Writes one history record: type 2 for an auto update and 1 otherwise, with the text
     * Scan.callback gives for the code.
     */
    private fun notifyStatus(autoUpdate: Boolean, updateResult: ScanPatternUpdateCode) {
        // background update: a network error of a manual update is not reported
        if (MarsClientConfig.isBackgroundUpdate
            && updateResult == ScanPatternUpdateCode.NETWORK_ERROR
            && !autoUpdate) {
            return
        }
        RepositoryProvider.updateRepository()
            .insert(if (autoUpdate) 2 else 1, Scan.callback.getPatternUpdateCodeDesc(updateResult))
    }

    // registers a new handler on the scan bus
    private fun registerBusListener() {
        // Posts a new instance on each call, once for each reported outcome.
        Scan.bus.post(event = UpdateBusHandler())
    }

    /**
     * Names engine result codes for log lines only, and null or unlisted codes give "No Result".
     */
    private fun describeResult(updateResult: UpdateResult?): String {
        return when (updateResult?.resultCode) {
            8 -> "UPDATE_CONVERT_PATTERN_ERROR"
            7 -> "UPDATE_LOAD_PATTERN_ERROR"
            0 -> "UPDATE_FATALERROR"
            1 -> "UPDATE_SUCCESS"
            3 -> "UPDATE_UPDATING"
            4 -> "UPDATE_ALREADY_LATEST"
            5 -> "UPDATE_NETWORK_ERROR"
            6 -> "UPDATE_NOMORE_SPACE"
            9 -> "UPDATE_NOPATTERNFOUND"
            2 -> "UPDATE_WRONG_MD5"
            10 -> "UPDATE_ENGINESTOPPED"
            100 -> "UPDATE_CANCELLED"
            20 -> "UPDATE_SIGNALSTOPPED"
            else -> "No Result"
        }
    }
}
