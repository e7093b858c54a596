package logging.spi;

import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.d_2;
import ch.qos.logback.core.spi.h_2;

abstract public class StartableFilter<E> extends d_2 implements h_2 {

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
