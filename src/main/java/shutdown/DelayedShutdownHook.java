/*
 * Runs as a shutdown task that sleeps for the set delay when it is above zero, then stops the
 * logging context.
 */
package shutdown;

import ch.qos.logback.core.util.Duration;

public class DelayedShutdownHook extends ContextShutdownHook {

	public static final Duration ZERO_DELAY = Duration.buildByMilliseconds(0.0);
	public Duration delay = ZERO_DELAY;

	@Override
	public void run() {
		if (delay.getMilliseconds() > 0) {
			addInfo("Sleeping for " + delay);
			try {
				// An interrupt ends the wait early and the context is still stopped.
				Thread.sleep(delay.getMilliseconds());
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		super.stop();
	}
}
