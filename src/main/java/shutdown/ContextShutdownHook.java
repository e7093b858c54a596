package shutdown;

import ch.qos.logback.core.spi.ContextAwareBase;

import logcontext.LogContext;
import logcontext.StoppableLogContext;

/**
 * Shuts down the logging context by invoking its stop() method.
 */
public abstract class ContextShutdownHook extends ContextAwareBase implements Runnable {

	public void stop() {
		y("Logback context being closed via shutdown hook");
		// Only a StoppableLogContext is stopped. Any other context stays running after the message
		// is logged.
		LogContext hookContext = C();
		if (hookContext instanceof StoppableLogContext) {
			StoppableLogContext lc = (StoppableLogContext) hookContext;
			lc.stop();
		}
	}
}
