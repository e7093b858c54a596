/*
 * Holds the state of one detection attempt: the IM package, the browser that followed it, both
 * event times and the stage. initIMInfo starts an attempt, and insertBrowserInfo locks it. The two
 * predicates check the stored times against the current clock, so a stage counts as active only
 * inside its time window. tryReset keeps a detection that is still locked.
 */
package com.pelsavio.tmmssuite.wtp.accessibility

class SpecialIMModel(
    var imPkgName: String = "",
    var browserName: String = "",
    var specialIMEventTime: Long = 0L,
    var browserEventTime: Long = 0L,
    var imState: SpecialIMDetectionState = SpecialIMDetectionState.STATE_EMPTY) {

    fun forceReset() {
        imPkgName = ""
        browserName = ""
        specialIMEventTime = 0L
        browserEventTime = 0L
        imState = SpecialIMDetectionState.STATE_EMPTY
    }

    fun tryReset() {
        if (isWaitingForBrowserDetection()) return
        forceReset()
    }

    /**
     * Also called on a fresh model; the forceReset first clears any earlier browser data before
     * this attempt starts.
     */
    fun initIMInfo(pkgName: String) {
        forceReset()
        imPkgName = pkgName
        browserName = ""
        specialIMEventTime = System.currentTimeMillis()
        browserEventTime = 0L
        imState = SpecialIMDetectionState.WAITING_FOR_BROWSER_EVENTS
    }

    fun insertBrowserInfo(pkgName: String) {
        browserName = pkgName
        browserEventTime = System.currentTimeMillis()
        imState = SpecialIMDetectionState.LOCKED_FOR_BROWSER_DETECTION
    }

    /**
     * Example: an IM event at 1000 and a browser event at 2500 give timeCheck1 = 1500, under 2000.
     * The lock then holds while the current time is below 7500, which is 5000 ms after the browser
     * event.
     */
    fun isWaitingForBrowserDetection(): Boolean {
        val timeCheck1: Long = browserEventTime - specialIMEventTime
        val timeCheck2: Long = System.currentTimeMillis() - browserEventTime

        return (imPkgName.isNotEmpty()
                && browserName.isNotEmpty()
                && specialIMEventTime > 0
                && browserEventTime > 0
                && timeCheck1 > 0
                && timeCheck1 < SpecialIMManager.MAX_DELAY_AFTER_IM_EVENTS
                && timeCheck2 > 0
                && timeCheck2 < SpecialIMManager.MAX_DELAY_AFTER_BROWSER_EVENTS
                && imState == SpecialIMDetectionState.LOCKED_FOR_BROWSER_DETECTION)
    }
    /**
     * True only during the first 2000 ms after the IM event and before any browser event has been
     * stored.
     */
    fun isWaitingForBrowserEvents(): Boolean {
        val timeCheck: Long = System.currentTimeMillis() - specialIMEventTime
        return (imPkgName.isNotEmpty()
                && browserName.isEmpty()
                && specialIMEventTime > 0
                && browserEventTime == 0L
                && timeCheck > 0
                && timeCheck < SpecialIMManager.MAX_DELAY_AFTER_IM_EVENTS
                && imState == SpecialIMDetectionState.WAITING_FOR_BROWSER_EVENTS)
    }
}
