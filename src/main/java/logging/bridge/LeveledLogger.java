/*
 * Pairs an SLF4J Logger with a DefaultLoggingEvent built once, at construction, from the given
 * level and that same logger.
 */
package logging.bridge;

import org.slf4j.event.DefaultLoggingEvent;
import org.slf4j.event.Level;

import org.slf4j.Logger;

public class LeveledLogger implements LogProvider {
    public DefaultLoggingEvent eventLogger;
    public Logger delegate;
    public LeveledLogger(Logger delegate, Level level){
        this.delegate = delegate;
        this.eventLogger = new DefaultLoggingEvent(level, delegate);
    }

}
