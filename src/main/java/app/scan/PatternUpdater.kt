package app.scan

import android.content.Context
import com.pelsavio.tmmssuite.scan.internal.update.UpdatePatternTask
import scanapi.UpdateTaskApi

class PatternUpdater(
    context: Context,
    wifiOnly: Boolean,
) : UpdateTaskApi {

    /**
     * The task is created once, so repeated runUpdate calls reuse the same context and wifiOnly
     * setting.
     */
    private val task = UpdatePatternTask(context, wifiOnly)

    override fun runUpdate() {
        task.startUpdate()
    }
}
