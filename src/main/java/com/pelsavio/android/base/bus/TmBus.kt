/*
 * TmBus is an event bus. post runs dispatch in a coroutine on AppScope with the IO dispatcher,
 * after an optional delay. dispatch hands each event to the subscriber data that each context
 * registered for the event's class. Subscriptions are keyed by a context id string and then by
 * event class. unregisterById cancels that context's coroutine scope and closes its subscription.
 */
package com.pelsavio.android.base.bus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import scope.AppScope
import java.util.concurrent.ConcurrentHashMap

class TmBus {
  companion object {
    /**
     * A single shared instance, built lazily on first access.
     */
    @JvmStatic
    val default by lazy { TmBus() }
  }

  /**
   * Both maps are public, and nothing in this class adds to them.
   */
  val subscribersByContext = ConcurrentHashMap<String, MutableMap<Class<*>, TmBusEventData<*>>>()
  val scopesByContext = ConcurrentHashMap<String, CoroutineScope>()
  private val stickyEventsByClass = ConcurrentHashMap<Class<*>, MutableList<Any>>()

  @JvmOverloads
  fun post(
      event: Any,
      sticky: Boolean = false,
      delayTime: Long = 0
  ): Job {
    // The caller can cancel the returned Job before the delay ends, so the event is never
    // dispatched.
    return AppScope.scope.launch(Dispatchers.IO) {
      if (delayTime > 0) {
        delay(delayTime)
      }
      dispatch(event, sticky)
    }
  }

  private fun dispatch(event: Any, isSticky: Boolean) {
    // Copies only the outer map; the inner maps are still shared.
    val local = ConcurrentHashMap<String, MutableMap<Class<*>, TmBusEventData<*>>>()
    local.putAll(subscribersByContext)
    //比较注册及发送的eventCls
    if (isSticky) {
      if (!stickyEventsByClass.containsKey(event.javaClass)) {
        stickyEventsByClass[event.javaClass] = mutableListOf()
      }
      // Stores an equal event only once per class.
      if (stickyEventsByClass[event.javaClass]?.contains(event) == false) {
        stickyEventsByClass[event.javaClass]?.add(event)
      }
    }
    local.forEach { entry ->
      val innerMap = entry.value //接受订阅的event Map
      // Matches only the exact class or its direct superclass, so a subscriber for a grandparent
      // class never receives the event. Each context gets the event at most once, through the
      // first key found.
      innerMap.keys.find { it == event.javaClass || it == event.javaClass.superclass }?.let { eventClass ->
        innerMap[eventClass]?.let { busData ->
          busData.postEvent(event)
        }
      }
    }
  }

  /**
   * The context id is contextObj.toString(), so registration must use the same string.
   */
  fun unregister(contextObj: Any, eventClass: Class<*>) {
    unregisterById(contextObj.toString(), eventClass)
  }

  fun unregisterById(contextId: String, eventClass: Class<*>) {
    //移除且关闭scope
    scopesByContext[contextId]?.coroutineContext?.cancelChildren()
    scopesByContext[contextId]?.cancel()
    scopesByContext.remove(contextId)
    val local = ConcurrentHashMap<String, MutableMap<Class<*>, TmBusEventData<*>>>()
    local.putAll(subscribersByContext)
    local.filterKeys { it == contextId }.values.forEach { entry ->
      entry[eventClass]?.close()
      entry.remove(eventClass)
    }
    //移除对应eventCls
    subscribersByContext[contextId]?.remove(eventClass)
    //扫描移除context
    if (subscribersByContext[contextId]?.size == 0) {
      subscribersByContext.remove(contextId)
    }
  }
}
