/*
 * Unregisters eventClass from bus when the observed lifecycle is destroyed. All three lateinit
 * fields must be set before ON_DESTROY arrives.
 */
package com.pelsavio.android.base.bus

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class TmBusLifecycleObserver : LifecycleObserver {
  lateinit var lifecycle: Lifecycle
  lateinit var bus: TmBus
  lateinit var eventClass: Class<Any>


  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun onDestroy() {
    lifecycle.removeObserver(this)
    // The lifecycle object itself serves as the context, so its toString() must match the id used
    // at registration.
    bus.unregister(lifecycle, eventClass)
  }
}
