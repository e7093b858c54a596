package events

/**
 * The scan engine failed to start; reason is the error text.
 */
class EngineStartFailedEvent(val reason: String)
