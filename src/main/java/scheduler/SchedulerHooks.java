/*
 * Lets global hooks intercept how Scheduler instances are created and handed out. createScheduler
 * calls its Callable directly, or passes it to onCallableScheduler when that hook is set, and
 * rejects a null result either way. applySchedulerHook passes an existing scheduler through
 * onScheduler when that hook is set. Throwables from hooks or callables leave through
 * Exceptions.propagate, which rethrows unchecked ones unchanged and wraps checked ones in a
 * RuntimeException.
 */
package scheduler;

import io.reactivex.rxjava3.core.Scheduler;

import app.functional.ThrowingFunction;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.exceptions.Exceptions;

public final class SchedulerHooks {
    public static volatile ThrowingFunction<Callable<Scheduler>, Scheduler> onCallableScheduler;

    public static volatile ThrowingFunction<Scheduler, Scheduler> onScheduler;

    /**
     * A null hook raises NullPointerException inside the try, and propagate rethrows it unchanged.
     */
    public static <T, R> R applyHook(ThrowingFunction<T, R> hook, T t) {
        try {
            return hook.apply(t);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    public static Scheduler applyCallableHook(ThrowingFunction<Callable<Scheduler>, Scheduler> hook, Callable<Scheduler> task) {
        Scheduler v = applyHook(hook, task);
        if (v == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return v;
    }

    public static Scheduler callScheduler(Callable<Scheduler> task) {
        try {
            Scheduler v = task.call();
            // This NullPointerException is caught just below and leaves unchanged, because it is
            // unchecked.
            if (v == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return v;
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    public static Scheduler createScheduler(Callable<Scheduler> supplier) {
        if (supplier == null) {
            throw new NullPointerException("scheduler == null");
        }
        // The volatile field is read once into a local, so the null check and the call use the
        // same hook even if another thread resets it in between.
        ThrowingFunction<Callable<Scheduler>, Scheduler> createHandler = onCallableScheduler;
        if (createHandler == null) {
            return callScheduler(supplier);
        }
        return applyCallableHook(createHandler, supplier);
    }

    public static Scheduler applySchedulerHook(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        ThrowingFunction<Scheduler, Scheduler> handler = onScheduler;
        if (handler == null) {
            // With no hook installed, the same instance comes back untouched.
            return scheduler;
        }
        return applyHook(handler, scheduler);
    }
}
