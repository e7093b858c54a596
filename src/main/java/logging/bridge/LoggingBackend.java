package logging.bridge;

import logging.LogSettings;

/**
 * Logging backend that exposes its settings, a name and a context-map source.
 */
public interface LoggingBackend {
    LogSettings getLogger();
    void initialize();
    String getName();

    public MdcSource getContextMap();
}
