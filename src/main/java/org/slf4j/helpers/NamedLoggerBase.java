/*
 * Abstract SLF4J Logger base that stores only the logger's name and leaves every logging and
 * level-check method to subclasses. name is its only serialized field. readResolve replaces a
 * deserialized object with the logger LoggerFactory returns for that name, so the logger obtained
 * after reading depends on the running factory.
 */
package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Base class for loggers that are identified by a name.
 */
abstract class NamedLoggerBase implements Logger, Serializable {

    /**
     * A fixed serial version keeps older streams readable; changing it makes them fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7535258609338176893L;

    /**
     * logger name.
     */
    protected String name;

    @Override
    public String getName() {
        return name;
    }

    // A deserialized instance is replaced by the logger registered under the same name.
    public Object readResolve() throws ObjectStreamException {
        // Goes through getName, so a subclass that overrides getName decides which name is looked
        // up.
        return LoggerFactory.getLogger(this.getName());
    }

    /**
     * Leaves name null until a subclass assigns it.
     */
    public NamedLoggerBase() {}

    /**
     * Each level has five plain overloads: message, format with one argument, format with two,
     * message with throwable, and varargs format. The fixed-arity forms spare callers an array
     * allocation.
     */
    @Override
    public abstract void debug(String msg);

    @Override
    public abstract void debug(String format, Object arg);

    @Override
    public abstract void debug(String format, Object arg1, Object arg2);

    @Override
    public abstract void debug(String msg, Throwable t);

    @Override
    public abstract void debug(String format, Object... arguments);

    /**
     * The Marker variants mirror the plain ones one for one, with the Marker first. Neither set
     * delegates to the other here, so a subclass must implement both.
     */
    public abstract void debug(Marker marker, String msg);

    public abstract void debug(Marker marker, String format, Object arg);

    public abstract void debug(Marker marker, String format, Object arg1, Object arg2);

    public abstract void debug(Marker marker, String msg, Throwable t);

    public abstract void debug(Marker marker, String format, Object... arguments);

    /**
     * Error is the most severe of the five levels and has the same overload set as debug.
     */
    @Override
    public abstract void error(String msg);

    @Override
    public abstract void error(String format, Object arg);

    @Override
    public abstract void error(String format, Object arg1, Object arg2);

    @Override
    public abstract void error(String msg, Throwable t);

    @Override
    public abstract void error(String format, Object... arguments);

    public abstract void error(Marker marker, String msg);

    public abstract void error(Marker marker, String format, Object arg);

    public abstract void error(Marker marker, String format, Object arg1, Object arg2);

    public abstract void error(Marker marker, String msg, Throwable t);

    public abstract void error(Marker marker, String format, Object... arguments);

    @Override
    public abstract void info(String msg);

    @Override
    public abstract void info(String format, Object arg);

    @Override
    public abstract void info(String format, Object arg1, Object arg2);

    @Override
    public abstract void info(String msg, Throwable t);

    @Override
    public abstract void info(String format, Object... arguments);

    public abstract void info(Marker marker, String msg);

    public abstract void info(Marker marker, String format, Object arg);

    public abstract void info(Marker marker, String format, Object arg1, Object arg2);

    public abstract void info(Marker marker, String msg, Throwable t);

    public abstract void info(Marker marker, String format, Object... arguments);

    /**
     * Level checks let callers skip building costly messages. Each plain check has a Marker
     * variant, so the enabled state may also depend on the marker.
     */
    @Override
    public abstract boolean isDebugEnabled();

    public abstract boolean isDebugEnabled(Marker marker);

    @Override
    public abstract boolean isErrorEnabled();

    public abstract boolean isErrorEnabled(Marker marker);

    @Override
    public abstract boolean isInfoEnabled();

    public abstract boolean isInfoEnabled(Marker marker);

    @Override
    public abstract boolean isTraceEnabled();

    public abstract boolean isTraceEnabled(Marker marker);

    @Override
    public abstract boolean isWarnEnabled();

    public abstract boolean isWarnEnabled(Marker marker);

    /**
     * Trace is the finest level, below debug.
     */
    @Override
    public abstract void trace(String msg);

    @Override
    public abstract void trace(String format, Object arg);

    @Override
    public abstract void trace(String format, Object arg1, Object arg2);

    @Override
    public abstract void trace(String msg, Throwable t);

    @Override
    public abstract void trace(String format, Object... arguments);

    public abstract void trace(Marker marker, String msg);

    public abstract void trace(Marker marker, String format, Object arg);

    public abstract void trace(Marker marker, String format, Object arg1, Object arg2);

    public abstract void trace(Marker marker, String msg, Throwable t);

    public abstract void trace(Marker marker, String format, Object... arguments);

    /**
     * Warn sits between info and error.
     */
    @Override
    public abstract void warn(String msg);

    @Override
    public abstract void warn(String format, Object arg);

    @Override
    public abstract void warn(String format, Object arg1, Object arg2);

    @Override
    public abstract void warn(String msg, Throwable t);

    @Override
    public abstract void warn(String format, Object... arguments);

    public abstract void warn(Marker marker, String msg);

    public abstract void warn(Marker marker, String format, Object arg);

    public abstract void warn(Marker marker, String format, Object arg1, Object arg2);

    public abstract void warn(Marker marker, String msg, Throwable t);

    public abstract void warn(Marker marker, String format, Object... arguments);

}
