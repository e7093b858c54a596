/*
 * Contract for a logging backend that supplies a logger factory, an MDC adapter, setup and a name.
 */
package logging.bridge;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.MDCAdapter;

public interface LoggingBackend {
    ILoggerFactory getLogger();
    void initialize();
    String getName();

    public MDCAdapter getContextMap();
}
