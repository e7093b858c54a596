/*
 * Receives app events from EventBus, but only BlockEvent triggers work; the other handlers just
 * log on the thread their ThreadMode selects. For a block, the entry is first reset when the
 * filter is untested. A blocked entry is then synced through SyncThrottledCache before its block
 * page is shown.
 */
package app.dalvavan

import android.content.Context
import app.blockpage.BlockPage
import app.blockpage.SyncThrottledCache
import app.event.BlockEvent
import app.event.PopupEvent
import app.event.ToastEvent
import app.event.UrlHitCacheEvent
import app.event.UrlServerRatingEvent
import org.greenrobot.eventbus.Subscribe
import app.support.BackgroundExecutor
import app.evdevan.WtpPreferences
import com.pelsavio.android.base.util.Log
import org.greenrobot.eventbus.ThreadMode

internal class WtpEventObserver(private val appContext: Context) {

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BlockEvent) {
        Log.info(TAG, "onMessageEvent: $event")
        // The work runs on the shared BackgroundExecutor rather than on EventBus's own background
        // delivery thread.
        BackgroundExecutor.getInstance().getExecutor().execute {
            // The reset to category -1 and score 0 happens before isBlocked is checked. It changes
            // event.entry itself, so anything else holding this event sees it too.
            if (event.entry.isValid() && WtpPreferences.isWrsFilterUntested()) {
                event.entry.category = -1
                event.entry.score = 0
            }
            if (event.entry.isBlocked()) {
                SyncThrottledCache.syncThrottled(
                    appContext,
                    false,
                    event.pkgName,
                    event.url,
                    event.entry
                )
                BlockPage.show(appContext, event.pkgName, event.url, event.entry)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPopupEvent(event: PopupEvent) {
        Log.info(TAG, "onPopupEvent: $event")
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onShowToastEvent(event: ToastEvent) {
        Log.info(TAG, "onShowToastEvent: $event")
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onURLHitCacheEvent(event: UrlHitCacheEvent) {
        Log.info(TAG, "onURLHitCacheEvent: $event")
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onURLServerRatingEvent(event: UrlServerRatingEvent) {
        Log.info(TAG, "onURLServerRatingEvent: $event")
    }

    companion object {
        private const val TAG = "WtpEventObserver"
    }
}
