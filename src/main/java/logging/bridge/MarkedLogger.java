/*
 * SLF4J Logger extended with one low-level log call that takes a marker, caller class name,
 * numeric level, format, arguments and throwable.
 */
package logging.bridge;

import org.slf4j.Marker;

import org.slf4j.Logger;

public interface MarkedLogger extends Logger {
    void log(Marker marker ,String fqcn, int level, String format, Object[] arguments, Throwable throwable);
}
