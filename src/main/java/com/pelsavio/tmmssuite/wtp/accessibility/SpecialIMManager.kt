/*
 * Detects when a browser event follows closely after an event from a package in SPECIAL_IM_SET.
 * newEvent drops repeated and nameless events, then passes IM packages to processSpecialIMPkg and
 * browser packages to processBrowserPkg. Both drive one shared SpecialIMModel, and the getters
 * read its fields. BROWSER_APP_SET starts empty, so syncBrowserApps must fill it before any
 * browser event can be recognised.
 */
package com.pelsavio.tmmssuite.wtp.accessibility

import android.view.accessibility.AccessibilityEvent
import app.zenderen.GlobalState
import app.zenderen.PackageUtil

object SpecialIMManager {
    const val PKG_NAME_SYSTEMUI = "com.android.systemui"
    const val PKG_NAME_HANGOUTS = "com.google.android.talk"
    const val PKG_NAME_SIGNAL = "org.thoughtcrime.securesms"
    const val PKG_NAME_TELEGRAM = "org.telegram.messenger"
    const val PKG_NAME_VIBER = "com.viber.voip"
    const val MAX_DELAY_AFTER_IM_EVENTS: Long = 2000L
    const val MAX_DELAY_AFTER_BROWSER_EVENTS: Long = 5000L

    @JvmField
    val SPECIAL_IM_SET: Set<String> = setOf(PKG_NAME_SIGNAL, PKG_NAME_VIBER)
    @JvmField
    val CONFIG_FOR_IM_BLOCK: Array<String> = arrayOf(PKG_NAME_SIGNAL, PKG_NAME_VIBER, PKG_NAME_SYSTEMUI)
    @JvmField
    val DEFAULT_LAUNCHER: String? = PackageUtil.getLauncherPackage(GlobalState.context)
    @JvmField
    val BROWSER_APP_SET = HashSet<String>()

    /**
     * Holds a copy made with AccessibilityEvent.obtain; the next incoming event is compared
     * against it so a repeated delivery is skipped.
     */
    private var lastEvent: AccessibilityEvent? = null
    private val curModel = SpecialIMModel()

    @JvmStatic
    fun clearCache() {
        curModel.forceReset()
    }

    @JvmStatic
    fun getCurBrowserPkgName(): String {
        return curModel.browserName
    }

    @JvmStatic
    fun getCurSpecialIMName(): String {
        return curModel.imPkgName
    }

    @JvmStatic
    fun isSpecialIMWaitingForDetection(): Boolean {
        return curModel.isWaitingForBrowserDetection()
    }

    @JvmStatic
    fun newEvent(event: AccessibilityEvent?) {
        if (event == null || event == lastEvent) {
            return
        }
        val name: CharSequence? = event.packageName
        if (name == null || name.isEmpty()) {
            return
        }
        lastEvent = AccessibilityEvent.obtain(event)

        val nameStr: String = name.toString()
        // An event from any other package clears the model, but tryReset keeps a locked detection
        // until its time window expires.
        if (!(SPECIAL_IM_SET.contains(nameStr) || BROWSER_APP_SET.contains(nameStr))) {
            curModel.tryReset()
            return
        }

        if (SPECIAL_IM_SET.contains(nameStr)) {
            processSpecialIMPkg(nameStr)
        } else if (BROWSER_APP_SET.contains(nameStr)) {
            processBrowserPkg(nameStr)
        }
    }

    private fun processBrowserPkg(pkgName: String) {
        if (curModel.imPkgName.isEmpty()) { // No special IM event before the browser event
            return
        }

        // Example: an IM event at t=0 and a browser event at t=1500 pass
        // isWaitingForBrowserEvents, so the browser is stored and the model locks. A browser event
        // at t=2500 misses the 2000 ms window and forces a reset instead.
        if (curModel.isWaitingForBrowserDetection()) {
            return
        }

        if (curModel.isWaitingForBrowserEvents()) {
            curModel.insertBrowserInfo(pkgName)
        } else {
            curModel.forceReset()
        }
    }

    private fun processSpecialIMPkg(pkgName: String) {
        if (curModel.imPkgName.isEmpty()) {
            curModel.initIMInfo(pkgName)
            return
        }

        // A different IM package always restarts tracking, even while a detection is locked.
        if (curModel.imPkgName != pkgName) {
            curModel.initIMInfo(pkgName)
            return
        }

        if (curModel.isWaitingForBrowserDetection()) {
            return
        }

        // The same IM seen again while not locked restarts its 2000 ms window from the current
        // time.
        curModel.initIMInfo(pkgName)
    }

    @JvmStatic
    fun syncBrowserApps(browserSet: Set<String>) {
        BROWSER_APP_SET.addAll(browserSet)
    }
}
