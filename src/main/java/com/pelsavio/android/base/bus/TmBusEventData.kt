/*
 * Delivers events of one type through a rendezvous channel to a consumer loop. The loop starts at
 * construction on eventDispatcher. postEvent sends each event from its own coroutine, and the loop
 * passes it to onEvent. Any throwable goes to exception, so the loop keeps running. close cancels
 * the channel, which ends the loop.
 */
package com.pelsavio.android.base.bus

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

data class TmBusEventData<T>(
    var coroutineScope: CoroutineScope,
    var eventDispatcher: CoroutineDispatcher,
    var onEvent: ((T) -> Unit)? = null,
    var exception: ((Throwable) -> Unit)? = null
) {
    /**
     * Rendezvous channel: each send suspends until the loop receives it.
     */
    private val channel: Channel<T> = Channel()

    init {
        coroutineScope.launch(eventDispatcher) {
            for (event in channel) {
                try {
                    onEvent?.invoke(event)
                } catch (e: Throwable) {
                    exception?.invoke(e)
                }
            }
        }
    }

    fun close() {
        onEvent = null
        // Cancelling ends the for-loop and makes pending or later sends fail.
        channel.cancel()
    }

    @ExperimentalCoroutinesApi
    internal fun postEvent(event: Any) {
        if (!channel.isClosedForSend) {
            // Sending in a new coroutine keeps the caller from suspending on the rendezvous.
            coroutineScope.launch {
                @Suppress("UNCHECKED_CAST")
                channel.send(event as T)
            }
        } else {
            Log.d("KotlinBusEventData", "Channel closed for send")
        }
    }

    private companion object
}
