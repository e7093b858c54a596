package app.logging3;

import app.logging.ConfigStatusChecker;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.k_2;

import logging.api.LogSettings;
import logging.api.MarkerRegistry;
import logging.bridge.LoggingBackend;
import logging.bridge.MdcSource;
import logging.config.ContextConfigurer;
import logging.config.ThreadMdcSource;

import org.slf4j.helpers.m_2;

public class LogbackBackend implements LoggingBackend
{
    public static String VERSION = "2.0.7";

    public MarkerRegistry markerFactory;
    public MdcSource mdcAdapter;
    public LoggerContext loggerContext;

    @Override
    public LogSettings getLogger()
    {
        return loggerContext;
    }

    @Override
    public String getName()
    {
        // Returns the VERSION string.
        return VERSION;
    }

    @Override
    public MdcSource getContextMap()
    {
        return mdcAdapter;
    }

    /**
     * Configuration failures are logged and not thrown, so initialize still goes on to start the
     * context.
     */
    public final void configureDefaultContext()
    {
        try
        {
            try
            {
                new ContextConfigurer( loggerContext ).configure();
            }
            catch ( JoranException je )
            {
                m_2.d( "Failed to auto configure default logger context", je );
            }
            // Runs when configuration left no status entries on the context.
            if ( !ConfigStatusChecker.hasStatuses( loggerContext ) )
            {
                k_2.e( loggerContext );
            }

        } catch ( Exception e )
        {
            m_2.d( "Failed to instantiate [" + LoggerContext.class.getName() + "]", e );
        }
    }

    @Override
    public void initialize()
    {
        // The context is configured before start. The marker and MDC sources are assigned only
        // afterwards, so getContextMap returns null until initialize has run.
        loggerContext = new LoggerContext();
        loggerContext.a( "default" );
        configureDefaultContext();

        loggerContext.start();

        markerFactory = new org.slf4j.helpers.b_2();
        mdcAdapter = new ThreadMdcSource();
    }
}
