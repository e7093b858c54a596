/*
 * An app-wide event bus built on a SharedFlow with no replay and no buffer. post and postOn launch
 * a coroutine on the bus scope that suspends in emit until every current collector has taken the
 * event. Events sent while nobody collects are dropped. subscribe starts a collector on the main
 * dispatcher as a child of a caller-supplied job, so cancelJob on that job ends the subscription.
 */
package com.pelsavio.android.base.bus

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class TmBus2 {

    /**
     * SupervisorJob keeps one failing posting coroutine from cancelling the scope and every later
     * post.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val eventFlow = MutableSharedFlow<Any>()

    val events: SharedFlow<Any> = eventFlow.asSharedFlow()

    companion object {
        @JvmStatic
        fun createJob(): CompletableJob {
            return Job()
        }
        // lazy is synchronized by default, so concurrent callers of getInstance share one bus.
        private val instanceLazy = lazy {
            TmBus2()
        }
        @JvmStatic
        fun getInstance(): TmBus2 {
            return instanceLazy.value
        }

        @JvmStatic
        fun cancelJob(job: Job?) {
            try {
                job?.let{
                    // Children are cancelled first, then the job itself, so nothing launched under
                    // it keeps running.
                    job.cancelChildren()
                    job.cancel()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun post(event: Any) {
        postOn(event = event)
    }

    /**
     * Returns before the event is delivered, because emitting happens inside the launched
     * coroutine.
     */
    fun postOn(dispatcher: CoroutineDispatcher = Dispatchers.IO, event: Any) {
        scope.launch(dispatcher) {
            emitEvent(event)
        }
    }

    // Collects only events whose runtime class equals eventType exactly; delivered on the main dispatcher.
    fun <T> subscribe(parentJob: Job, eventType: Class<T>, action: (T) -> Unit): Job {
        // parentJob replaces the scope's SupervisorJob in this context, so the collector is a
        // child of parentJob and stops when that job is cancelled.
        return scope.launch(parentJob + Dispatchers.Main) {
            events
                .filter { it.javaClass == eventType }
                .cancellable()
                .collectLatest {
                    @Suppress("UNCHECKED_CAST")
                    action(it as T)
                }
        }
    }

    suspend fun emitEvent(event: Any) {
        eventFlow.emit(event)
    }

}
