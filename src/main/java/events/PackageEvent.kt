package events

/**
 * A package name read from the store page.
 */
class PackageEvent(val packageName: String?)
