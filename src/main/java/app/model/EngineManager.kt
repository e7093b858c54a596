/*
 * Keeps one shared scan engine for the whole process, together with its configuration and a flag
 * for whether its last start succeeded. reload stops any running engine, stores the new config,
 * clears the engine and calls startEngine. startEngine builds an engine only when none exists and
 * a config is set. If the first start fails, recoverEngine empties the pattern folder, redeploys
 * the bundled pattern and retries once, then posts a recovered or failed event on the default
 * EventBus. The cancel and delete helpers act on whatever engine is current and log exceptions
 * instead of throwing them.
 */
package app.model

import events.EngineRecoveredEvent
import events.EngineStartFailedEvent
import app.zenderen.GlobalState
import fileutil.FileUtils
import android.content.Context
import com.pelsavio.android.base.util.Log
import com.pelsavio.mars.marssdk.scan.OnScanEventsListener
import com.pelsavio.mars.marssdk.scan.PTaskResult
import com.pelsavio.mars.marssdk.scan.ScanCtx
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.scan.ScanResult
import com.pelsavio.tmmssuite.scan.internal.marssdk.PatternFolderConst
import functions.Callback
import org.greenrobot.eventbus.EventBus
import scanconfig.EngineConfig
import java.io.File

object EngineManager{
    /**
     * Only logs report results; pattern-update and task-done callbacks are ignored.
     */
    class EngineEventsListener : OnScanEventsListener {
        override fun onPatternUpdated(version: String?) {
        }
        override fun onReportResult(result: ScanResult?) {
            if (result != null) {
                Log.debug("OnScanEventsListener", result.toJson())
            } else {
                Log.debug("OnScanEventsListener", "get report, but result is null.")
            }
        }
        override fun onPTaskDone(result: PTaskResult?) {
        }
    }

    /**
     * The same listener instance is passed to every start, including the recovery retry.
     */
    @JvmStatic
    private val listener = EngineEventsListener()
    /**
     * Null until startEngine constructs it; reload, a native-library failure and a failed recovery
     * set it back to null.
     */
    internal var engine:ScanEngine? = null
    internal var config:EngineConfig? = null
    /**
     * Holds the result of the most recent start call, so a non-null engine can still be unstarted.
     */
    internal var started = false


    /**
     * Not synchronized, so it does not wait for the lock held by reload or startEngine; it does
     * nothing when engine is null.
     */
    @JvmStatic
    fun cancelPatternUpdate(){
        try{
            engine?.cancelUpdate()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    /**
     * The lock is held only while the thread is spawned; the cancel itself runs outside it.
     */
    @Synchronized
    fun cancelPatternUpdateAsync(){
        Thread{
            cancelPatternUpdate()
        }.start()
    }


    @Synchronized
    fun cancelScanJobs(){
        try{
            engine?.cancelScanJobs()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }



    /**
     * The callback runs on the calling thread with the lock held and receives the started flag. It
     * is skipped when startEngine throws InstantiationError.
     */
    @Synchronized
    fun reload(cfg:EngineConfig, cb:Callback<Boolean, Unit>?){
        if (engine?.isStarted() == true){
            engine?.stop()
            // The 500 ms pause runs inside the lock, so other synchronized calls wait for it.
            Thread.sleep(500)
        }
        config = cfg
        started = false
        // Clearing engine is what lets startEngine build a new one, because it constructs only
        // when engine is null.
        engine = null
        startEngine()
        cb?.invoke(started)
    }


    /**
     * Deletes every entry inside the pattern folder but keeps the folder itself. A failure on one
     * entry is logged and the loop moves on; a null, missing or unlistable folder returns
     * silently.
     */
    @Synchronized
    fun deletePatterns(){
        Log.error("MarsEngineManager", "deletePattern, get patternFolder:" + PatternFolderConst.patternFolder)
        val folder = PatternFolderConst.patternFolder ?: return
        val fo = File(folder)
        if (!fo.exists()){
            return
        }
        val files = fo.listFiles()?:return
        for (f in files){
            try{
                FileUtils.delete(f)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }


    /**
     * Returns the existing engine unchanged, or null when config is null. The engine is assigned
     * before start is called, so callers should check started. A generic exception, including a
     * null GlobalState.context, returns whatever engine holds at that point. UnsatisfiedLinkError
     * clears engine and is rethrown as InstantiationError.
     */
    @Synchronized
    fun startEngine():ScanEngine?
    {
        //单例
        if (engine == null && config != null) {
            try {
                var start = System.currentTimeMillis()
                val context: Context = GlobalState.context!!
                engine = ScanEngine(context)
                val ctx = EngineConfig.create(config!!)
                started = engine!!.start(ctx, listener)
                Log.info("MarsEngineManager", "engine start: $started, cost ${System.currentTimeMillis() - start}ms")
                if (!started) {
                    // Recovery reuses the same ctx and the same engine object.
                    recoverEngine(ctx)
                }
            } catch (ule: UnsatisfiedLinkError) {
                Log.error("MarsEngineManager", "Failed to start MarsSdk engine")
                ule.printStackTrace()
                engine = null
                throw InstantiationError(ule.message)
            } catch (e: Exception) {
                e.printStackTrace()
                return engine
            }
        }
        return engine
    }


    fun resetEngine() {
    }



    /**
     * Requires a non-null engine. Patterns are deleted before redeploying because
     * deployInitialPattern returns early when any pattern file is present, and deployPattern
     * refuses to overwrite existing files.
     */
    @Synchronized
    private fun recoverEngine(ctx:ScanCtx) {
        Log.error("MarsEngineManager", "engine.start failed ${engine?.getErrorMsg()}, try to recover")
        resetEngine()
        deletePatterns()
        PatternLoader.deployInitialPattern()
        // Runs a single retry even when deployment returned false, because that result is not
        // checked.
        started = engine!!.start(ctx, listener)
        if (!started) {
            Log.error("MarsEngineManager", "engine.start failed again, ${engine?.getErrorMsg()}")
            resetEngine()

            //send eventbus message
            val err = engine?.getErrorMsg()
            EventBus.getDefault().post(EngineStartFailedEvent(err ?: "null engine"))
            engine = null
        } else {
            Log.error("MarsEngineManager", "engine.start recovered")

            //send eventbus message
            EventBus.getDefault().post(EngineRecoveredEvent())
        }
    }
}
