package detect

/**
 * Whether a probe (name, e.g. "ping_google") reached its host.
 */
class AccessEvent(val name: String, val isReachable: Boolean)
