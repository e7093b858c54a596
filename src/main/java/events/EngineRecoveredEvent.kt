package events

/**
 * The scan engine started after its patterns were redeployed.
 */
class EngineRecoveredEvent
