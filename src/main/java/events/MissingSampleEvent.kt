package events

/**
 * Five scans in a row lacked a sample in the cloud result.
 */
class MissingSampleEvent
