/*
 * Listens for Wi-Fi check results posted on the default EventBus and turns each result into a
 * detection bitmask. It then republishes the result as a WifiCheckEvent and reports it to the
 * server on a background executor. The companion keeps one lazily created observer.
 * registerIfNeeded must run before any event is delivered, and unregisterIfNeeded stops delivery.
 */
package app.wifi2

import app.about.AppInfo
import app.token.SaasNetApi
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.PreferenceStore
import com.pelsavio.unified.helpers.StringHelper
import event.model.WifiCheckEvent
import app.support.BackgroundExecutor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import wifievent.WifiEvent

class WifiEventObserver {

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: WifiEvent) {

        // The throttle's scan time is reset for every delivered result, before any detection flags
        // are evaluated.
        WifiCheckThrottle.resetScanTime()
        var status: Int = 0
        // Each detection sets its own bit: MITM gives 1 and SSL MITM gives 2, so both together
        // give 3.
        if(event.isMitmDetected) status = status.or(FLAG_ENCRYPTED)
        if(event.isSslMitm) status = status.or(FLAG_CERT_ISSUE)
        val certIssue = event.certIssue
        Log.debug(TAG, "event.isEncrypt: ${event.isEncrypt} , event.mitmType: ${event.mitmType}," +
                " event.certIssue: $certIssue, issuer_dn: ${event.issuerDn}," +
                "  subject_dn: ${event.subjectDn}, expire_date: ${event.expireDate}")

        Log.debug(TAG, "MITM info.status: $status")
        // Karma adds 4 on an encrypted network or 8 on an open one; for example MITM plus Karma on
        // an open network yields 1 or 8 = 9.
        if(event.isKarmaDetected) {
            status = status.or(
                    if (event.isEncrypt) FLAG_KARMA_ENCRYPTED else FLAG_KARMA_PLAIN
            )
        }
        Log.debug(TAG, "Karma info.status: $status")
        EventBus.getDefault().post(WifiCheckEvent(StringHelper.getWifiName(AppInfo.appContext),
                event.isEncrypt, event.isMitmDetected, event.isSslMitm, event.isKarmaDetected))

        // True when any of the three detections was reported, since every flag value is positive;
        // a certificate issue on its own sets no bit.
        val mitmDetected = status > 0

        // report the network state off the event thread
        BackgroundExecutor.execute {
            SaasNetApi.sendNetworkInfoWithSsl(StringHelper.getWifiName(AppInfo.appContext),
                    StringHelper.getWifiBssid(AppInfo.appContext),
                    PreferenceStore.getDeviceId(), event.isMitmDetected, event.isSslMitm,
                    event.isKarmaDetected, mitmDetected, certIssue, true)
        }
    }

    companion object {
        private const val TAG = "WifiEventObserver"
        private var sInstance: WifiEventObserver? = null
        private var FLAG_ENCRYPTED = 1
        private var FLAG_CERT_ISSUE = 2
        private var FLAG_KARMA_ENCRYPTED = 4
        private var FLAG_KARMA_PLAIN = 8

        private val LOCK = Any()

        /**
         * Creates the single observer on first call while holding LOCK, so concurrent callers
         * share one instance.
         */
        fun getInstance(): WifiEventObserver? =
                synchronized(LOCK) {
                    if (sInstance == null) {
                        sInstance = WifiEventObserver()
                    }
                    sInstance
                }

        @JvmStatic
        fun registerIfNeeded() {
            // Checking first keeps the same instance from being registered twice, which EventBus
            // rejects with an exception.
            if (!EventBus.getDefault().isRegistered(getInstance())) {
                EventBus.getDefault().register(getInstance())
            }
        }

        @JvmStatic
        fun unregisterIfNeeded() {
            // Unregistering only when registered lets this be called repeatedly or before any
            // registration.
            if (EventBus.getDefault().isRegistered(getInstance())) {
                EventBus.getDefault().unregister(getInstance())
            }
        }
    }
}
