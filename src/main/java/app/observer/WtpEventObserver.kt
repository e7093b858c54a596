/*
 * Reacts to event-bus events about URL checks. For a BlockEvent, onMessageEvent records an access
 * and queues processEvent on BackgroundExecutor. processEvent reports a blocked entry, syncs it
 * through SyncThrottledCache and decides whether BlockPage.show opens the block page. Popup,
 * toast, cache-hit and server-rating events are only logged. The stored context is what
 * processEvent uses to start the page.
 */
package app.observer

import android.content.Context

import com.pelsavio.android.base.accessibility.AccessibilityHelper
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.common.RunningTaskMonitor
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility
import com.pelsavio.tmmssuite.wtp.accessibility.IMBlockAccessibility

import app.blockpage.BlockPage
import app.blockpage.SyncThrottledCache
import app.event.BlockEvent
import app.event.PopupEvent
import app.event.ToastEvent
import app.event.UrlHitCacheEvent
import app.event.UrlServerRatingEvent

import org.greenrobot.eventbus.Subscribe

import app.support.BackgroundExecutor

import monitor.TelemetryReporter

import org.greenrobot.eventbus.ThreadMode

class WtpEventObserver(appContext: Context) {
    private val context:Context = appContext

    companion object {
        /**
         * processEvent sits in the companion and takes the observer to reach its context. An entry
         * that is not blocked returns with no report and no page.
         */
        private fun processEvent(event: BlockEvent, observer: WtpEventObserver) {
            if (event.entry.isBlocked()) {
                TelemetryReporter.onDomainDetected(event.pkgName, event.url, event.entry)
                SyncThrottledCache.syncThrottled(observer.context, false, event.pkgName, event.url, event.entry)
                // IM apps get a block page unless they are in the background; other apps always do once warned.
                if (IMAccessibility.isIM(event.pkgName)) {
                    val currentTask = RunningTaskMonitor.currentTask
                    // The page is skipped only when all of these hold: no Chrome tab is in use,
                    // the current task is known and belongs to another package, and the IM app is
                    // not in the foreground. A null or empty current task always leads to the
                    // page.
                    if (!IMBlockAccessibility.isUsingChromeTab(event.pkgName) && !currentTask.isNullOrEmpty() && currentTask != event.pkgName
                        && !AccessibilityHelper.isForeground(event.pkgName)) {
                        Log.info(
                            "WtpEventObserver",
                            "Current is $currentTask, do not show warning for $event.pkgName"
                        )
                    } else {
                        BlockPage.show(observer.context, event.pkgName, event.url, event.entry)
                    }
                } else {
                    BlockPage.show(observer.context, event.pkgName, event.url, event.entry)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BlockEvent) {
        Log.info("WtpEventObserver", "onMessageEvent: $event")
        // Access telemetry runs on the delivering thread for every event, blocked or not, before
        // the rest of the work is queued.
        TelemetryReporter.onDomainAccessed(event.pkgName, event.url, event.entry)
        // Handing the work to the executor frees the event-bus thread for the next event.
        BackgroundExecutor.execute(Runnable {
            processEvent(event, this)
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPopupEvent(event: PopupEvent) {
        Log.info("WtpEventObserver", "onPopupEvent: $event")

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onShowToastEvent(event: ToastEvent) {
        Log.info("WtpEventObserver", "onShowToastEvent: $event")

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onURLHitCacheEvent(event: UrlHitCacheEvent) {
        Log.info("WtpEventObserver", "onURLHitCacheEvent: $event")
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onURLServerRatingEvent(event: UrlServerRatingEvent) {
        Log.info("WtpEventObserver", "onURLServerRatingEvent: $event")
    }
}
