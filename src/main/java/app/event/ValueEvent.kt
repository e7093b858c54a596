/*
 * Wraps a single Int for posting as an event, with no custom toString.
 */
package app.event

class ValueEvent(val value: Int) {
}
