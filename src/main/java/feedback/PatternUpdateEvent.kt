package feedback

/**
 * A pattern update finished with resultCode (-1 when it could not run).
 */
class PatternUpdateEvent(val resultCode: Int)
