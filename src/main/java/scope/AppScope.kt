package scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app-wide coroutine scope. It lives as long as the process; SupervisorJob keeps one failed
 * child from cancelling the rest. Callers use the object itself or reach it as scope, scope(),
 * getScope(), get() or getInstance().
 */
object AppScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    @JvmField
    val scope: CoroutineScope = this

    fun scope(): CoroutineScope = this

    fun getScope(): CoroutineScope = this

    fun get(): CoroutineScope = this

    fun getInstance(): CoroutineScope = this
}
