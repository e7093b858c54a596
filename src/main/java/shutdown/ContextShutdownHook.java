package shutdown;

import ch.qos.logback.core.spi.ContextAwareBase;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.ContextBase;

/**
 * Shuts down the logging context by invoking its stop() method.
 */
public abstract class ContextShutdownHook extends ContextAwareBase implements Runnable {

	public void stop() {
		addInfo("Logback context being closed via shutdown hook");
		// Only a StoppableLogContext is stopped. Any other context stays running after the message
		// is logged.
		Context hookContext = getContext();
		if (hookContext instanceof ContextBase) {
			ContextBase lc = (ContextBase) hookContext;
			lc.stop();
		}
	}
}
