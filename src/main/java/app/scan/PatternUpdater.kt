/*
 * Adapts the pattern update task to UpdateTaskApi: the task is built once at construction, and
 * start asks it to begin updating.
 */
package app.scan

import android.content.Context
import com.pelsavio.tmmssuite.scan.internal.update.UpdatePatternTask
import app.scan.api.UpdateTaskApi

class PatternUpdater(
    context: Context,
    wifiOnly: Boolean,
) : UpdateTaskApi {

    private val task = UpdatePatternTask(context, wifiOnly)

    override fun start() {
        task.startUpdate()
    }
}
