/*
 * Answers UpdateInfoApi from ScanData and UpdateState; all properties are getters, so each read
 * reflects the current value rather than one captured at construction.
 */
package app.scan

import android.content.Context
import com.pelsavio.tmmssuite.scan.internal.ScanData
import com.pelsavio.tmmssuite.scan.internal.update.UpdateState
import app.scan.api.UpdateInfoApi
import app.scan.api.UpdateTaskApi

class UpdateInfoProvider : UpdateInfoApi {

    override val isEnabled: Boolean get() = ScanData.isLastAutoUpdateResult

    override val name: String get() = ScanData.lastPatternUpdateTime

    override val description: CharSequence? get() = ScanData.patternVersion

    /**
     * A null context gives null instead of a PatternUpdater, so callers must check before calling
     * start.
     */
    override fun createScanner(context: Context?, wifiOnly: Boolean): UpdateTaskApi? = context?.let { PatternUpdater(
        context = it,
        wifiOnly = wifiOnly,
    ) }

    override val isSupported: Boolean get() = UpdateState.running.get()
}
