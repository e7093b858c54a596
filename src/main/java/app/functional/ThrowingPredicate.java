/*
 * One-argument predicate like java.util.function.Predicate, except test may throw Throwable.
 */
package app.functional;

// 1 Arguments
@FunctionalInterface
public interface ThrowingPredicate<T> {
    public boolean test(T t) throws Throwable;
}
