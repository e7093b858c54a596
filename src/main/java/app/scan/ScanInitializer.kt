/*
 * Starts the scan engine: init passes context, callback and config to Scan.initialize and then
 * installs the listener; getReportService builds a new UpdateInfoProvider per call.
 */
package app.scan

import android.content.Context
import app.provider.ProtectionEngine
import com.pelsavio.tmmssuite.scan.internal.Scan
import app.scan.api.UpdateInfoApi
import app.scan3.EngineListener
import app.scan3.ScanCallback
import scanconfig.EngineConfig

object ScanInitializer : ProtectionEngine {

    override fun getReportService(): UpdateInfoApi = UpdateInfoProvider()

    override fun init(context: Context, scanCallbackImpl: ScanCallback, engineConfig: EngineConfig, listener: EngineListener?) {
        Scan.initialize(context, scanCallbackImpl, engineConfig)
        // A null listener leaves Scan.engineCallback as it was.
        listener?.let { Scan.engineCallback = it }
    }
}
