/*
 * Provides Logback as the logging backend behind the bridge interface. initialize() must run
 * before the getters, which return null until then. It creates a LoggerContext named "default",
 * auto-configures and starts it, then creates the marker factory and MDC adapter. Configuration
 * failures are reported through SLF4J's Util.report and don't propagate.
 */
package app.logging3;

import app.logging.ConfigStatusChecker;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import logging.bridge.LoggingBackend;

import org.slf4j.spi.MDCAdapter;

import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.Util;

public class LogbackBackend implements LoggingBackend
{
    /**
     * getName() returns this string.
     */
    public static String VERSION = "2.0.7";

    public IMarkerFactory markerFactory;
    public MDCAdapter mdcAdapter;
    public LoggerContext loggerContext;

    @Override
    public ILoggerFactory getLogger()
    {
        return loggerContext;
    }

    @Override
    public String getName()
    {
        return VERSION;
    }

    @Override
    public MDCAdapter getContextMap()
    {
        return mdcAdapter;
    }

    /**
     * Auto-configuration errors don't stop startup. A JoranException is reported, and the context
     * still runs without the configuration it failed to load.
     */
    public final void configureDefaultContext()
    {
        try
        {
            try
            {
                new ContextInitializer( loggerContext ).autoConfig();
            }
            catch ( JoranException je )
            {
                Util.report( "Failed to auto configure default logger context", je );
            }
            // Logback's status messages are printed only when ConfigStatusChecker.hasStatuses
            // returns false, and then only if errors or warnings were recorded.
            if ( !ConfigStatusChecker.hasStatuses( loggerContext ) )
            {
                StatusPrinter.printInCaseOfErrorsOrWarnings( loggerContext );
            }

        } catch ( Exception e )
        {
            Util.report( "Failed to instantiate [" + LoggerContext.class.getName() + "]", e );
        }
    }

    @Override
    public void initialize()
    {
        // Each call replaces the context, marker factory and adapter with new instances.
        loggerContext = new LoggerContext();
        loggerContext.setName( "default" );
        configureDefaultContext();

        // Starts the context only after configuration, so it runs with the configured setup.
        loggerContext.start();

        markerFactory = new BasicMarkerFactory();
        mdcAdapter = new LogbackMDCAdapter();
    }
}
