/*
 * Background intent service that turns one specific broadcast action into a monitor-ensure event
 * on both event buses.
 */
package com.pelsavio.tmmssuite.common

import android.app.IntentService
import android.content.Intent
import com.pelsavio.android.base.bus.TmBus
import com.pelsavio.android.base.bus.TmBus2
import events.MonitorEnsureEvent
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class MonitorEnsureRunningService : IntentService("ensure_monitor") {
	override fun onHandleIntent(intent: Intent?) {
		// Any other action, or a null intent, is ignored; the event is posted to the older bus
		// first and then to the newer one.
		if (intent?.action == "com.pelsavio.tmms.monitor_ensure") {
			TmBus.default.post(MonitorEnsureEvent())
			TmBus2.getInstance().post(event = MonitorEnsureEvent())
		}
	}

	companion object {
	}
}
