/*
 * Two-argument boolean test whose evaluation may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingBiPredicate<T1, T2> {
    public boolean test(T1 t1, T2 t2) throws Throwable;
}
