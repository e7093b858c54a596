/*
 * Sifting appender type for logback-classic events, which ModelAction looks for on the object
 * stack.
 */
package app.logging.model;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.sift.SiftingAppenderBase;

public class ModelHolder extends SiftingAppenderBase<ILoggingEvent> {

}
