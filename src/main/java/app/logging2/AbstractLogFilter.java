/*
 * Base for logback components with a started flag that start and stop set; subclasses implement
 * decide to return a FilterReply from the markers, logger, level, message, parameters and
 * throwable of a logging call.
 */
package app.logging2;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.LifeCycle;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.util.List;

import org.slf4j.Marker;

public abstract class AbstractLogFilter extends ContextAwareBase implements LifeCycle {
    /**
     * False until start is called; stop resets it, so isStarted reports only the latest call.
     */
    public boolean started = false;

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    public abstract FilterReply decide(final List<Marker> markers,
                                       final Logger logger,
                                       final Level level,
                                       final String message,
                                       final Object[] params,
                                       final Throwable t);
}
