/*
 * Brings up the scanning engine. initialize sets static client configuration and a threat-id
 * listener on the calling thread, then hands engine start-up to BackgroundExecutor. startEngine
 * stops an engine that is already running and waits before calling ProtectionEngine.init with a
 * new ScanCallbackImpl. reset instead reapplies the current config through Scan.initEngine when
 * the engine is running, and falls back to initialize otherwise. Both paths read the engine config
 * from AppSettings when they run and end with onEngineStarted.
 */
package com.pelsavio.entsecurity.common.scanner

import android.content.Context
import app.zenderen.AndroidUtils
import app.provider.ProtectionEngine
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.Scan
import app.support.BackgroundExecutor
import app.settings.MarsClientConfig
import mars.ThreatIdListener
import mars.ThreatIdUtils
import agent.core.AppSettings

object ScanInitializer {
    val TAG = "ScanInitializer"
    @JvmStatic
    fun initialize(context: Context) {
        MarsClientConfig.configure("com.pelsavio.entsecurity", "ALL")

        MarsClientConfig.updateMode = 2

        ThreatIdUtils.setListener(object : ThreatIdListener {})

        BackgroundExecutor.execute {
            startEngine(context)
        }
    }

    private fun startEngine(context: Context) {
        val engineConfig = AppSettings.getEngineSettings().getEngineConfig()
        Log.info(TAG, "init engineConfig: $engineConfig")

        val factory = ScanManager.getScanner()
        val engine = factory.scanEngine
        // A running engine is stopped and given 5000 ms before init, so init never runs on a
        // started engine; the sleep blocks the thread running this task.
        if (engine != null && engine.isStarted()) {
            Log.warn(TAG, "Engine is started, stop it first")
            engine.stop()
            AndroidUtils.sleep(5000)
        }

        Log.info(TAG, "start Engine ...")
        val protectionEngine = ProtectionEngine.getInstance()
        var callback = ScanCallbackImpl(context)
        protectionEngine.init(context, callback, engineConfig, null)
        Log.info(TAG, "engine started")

        onEngineStarted()
    }

    @JvmStatic
    fun reset(context: Context) {
        BackgroundExecutor.execute {
            resetEngineConfig(context)
        }
    }

    private fun resetEngineConfig(context: Context) {
        val factory = ScanManager.getScanner()
        var engine = factory.scanEngine
        // With no running engine there is nothing to reconfigure, so the full initialize path
        // runs, which schedules startEngine as a further background task.
        if (engine == null || !engine.isStarted()) {
            Log.info(TAG, "Engine is not started, initialize ...")
            initialize(context)
            return
        }

        val engineConfig = AppSettings.getEngineSettings().getEngineConfig()
        Log.warn(TAG, "reset engineConfig: $engineConfig")
        Scan.initEngine(engineConfig)
        onEngineStarted()
    }

    private fun onEngineStarted() {}
}
