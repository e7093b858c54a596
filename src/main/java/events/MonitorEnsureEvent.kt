package events

/**
 * Asks the monitors to make sure they are running.
 */
class MonitorEnsureEvent
