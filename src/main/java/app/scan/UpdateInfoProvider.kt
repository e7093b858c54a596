package app.scan

import android.content.Context
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.update.UpdateState
import app.scan.api.UpdateInfoApi
import scanapi.UpdateTaskApi

class UpdateInfoProvider : UpdateInfoApi {

    override fun isDatabaseReady(): Boolean = ScanData.lastAutoUpdateResult

    override fun getPatternVersion(): String = ScanData.lastPatternUpdateTime

    override fun getDatabaseVersion(): CharSequence? = ScanData.patternVersion

    /**
     * Each call returns a fresh updater holding its own task.
     */
    override fun createUpdateTask(context: Context, wifiOnly: Boolean): UpdateTaskApi = PatternUpdater(
        context = context,
        wifiOnly = wifiOnly,
    )

    /**
     * Reads the shared atomic flag, so the answer reflects the state at the moment of the call.
     */
    override fun isUpdating(): Boolean = UpdateState.running.get()
}
