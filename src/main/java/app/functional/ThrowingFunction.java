/*
 * One-argument function like java.util.function.Function, except apply may throw Throwable.
 */
package app.functional;

// 1 Arguments
@FunctionalInterface
public interface ThrowingFunction<T,R> {
    public R apply(T t) throws Throwable;
}
