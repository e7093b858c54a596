/*
 * No-argument cancel action, usable as a lambda, that may throw anything.
 */
package app.functional;

//No Arguments
@FunctionalInterface
public interface ThrowingCancellable {
    public void cancel() throws Throwable;
}
