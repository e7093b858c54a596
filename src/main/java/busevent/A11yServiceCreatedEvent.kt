package busevent

/**
 * Posted when the accessibility service is created.
 */
class A11yServiceCreatedEvent
