package com.pelsavio.tmmssuite.wtp.accessibility

/**
 * The stages of a special-IM detection: idle, waiting for a browser event, or locked after one.
 */
enum class SpecialIMDetectionState {
    STATE_EMPTY,
    WAITING_FOR_BROWSER_EVENTS,
    LOCKED_FOR_BROWSER_DETECTION
}
