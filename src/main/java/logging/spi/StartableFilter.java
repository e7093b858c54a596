/*
 * Filter base whose whole lifecycle is one public flag. start and stop only toggle that flag, and
 * subclasses supply decide to return a FilterReply for each event.
 */
package logging.spi;

import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

abstract public class StartableFilter<E> extends ContextAwareBase implements LifeCycle {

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

    abstract public FilterReply decide(E event);
}
