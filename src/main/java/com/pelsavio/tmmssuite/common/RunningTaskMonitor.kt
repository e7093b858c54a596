/*
 * Process-wide singleton holding thread-safe maps keyed by string and the name of the current
 * task, shared by every caller.
 */
package com.pelsavio.tmmssuite.common

import android.annotation.SuppressLint
import android.app.usage.UsageStatsManager
import android.content.Context
import app.zenderen.GlobalState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
@SuppressLint("WrongConstant")
object RunningTaskMonitor {
    val tasksByKey = ConcurrentHashMap<String, Any>()
    val cacheByKey = ConcurrentHashMap<String, Any>()
    @JvmStatic
    var currentTask: String? = null
    /**
     * Created on first access, so the global context must already be set by then, or the non-null
     * assertion throws.
     */
    private val usageStatsManager by lazy {
        GlobalState.context!!.getSystemService(
            Context.USAGE_STATS_SERVICE
        ) as UsageStatsManager
    }

}
