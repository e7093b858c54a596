/*
 * Gives a Logback component a one-shot start/stop. start() requires a context and asks
 * shouldStart(). If that agrees, it submits the runnable from createTask() to the context's
 * scheduled executor. stop() runs onStop() and then clears the flag.
 */
package lifecycle;

import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

// Runs the task from createTask() on the context's executor when started.
public abstract class ServiceLifecycle extends ContextAwareBase implements LifeCycle {

    public boolean started;

    @Override
    public final boolean isStarted() {

        return started;
    }

    public abstract boolean shouldStart();
    public abstract Runnable createTask();
    public abstract void onStop();

    public final void start() {

        // no-op if started.
        if (isStarted()) {
        
            return;
        }

        if (getContext() == null) {

            throw new IllegalStateException("context not set");
        }
        
        if (shouldStart()) {
        
            getContext().getScheduledExecutorService().execute(createTask());
            // The flag is set only after execute returns, so a rejected submission leaves the
            // component stopped and start() can be retried.
            started = true;
        }
    }

    public final void stop() {

        // no-op if stopped
        if (!isStarted()) {
        
            return;
        }

        try {
        
            onStop();
        } catch (RuntimeException e) {
            
            // A RuntimeException from onStop is reported through the context's status instead of
            // being thrown, so the flag below is still cleared.
            addError("on stop: " + e, e);
        }

        started = false;
    }
}
