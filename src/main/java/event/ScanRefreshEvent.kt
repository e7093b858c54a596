package event

/**
 * Asks listeners to refresh their scan state.
 */
class ScanRefreshEvent
