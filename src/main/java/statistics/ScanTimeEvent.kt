package statistics

/**
 * How long one scan took, in milliseconds.
 */
class ScanTimeEvent(val costTime: Long)
