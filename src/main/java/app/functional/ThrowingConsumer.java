/*
 * One-argument consumer like java.util.function.Consumer, but accept may throw Throwable.
 */
package app.functional;

/**
 * 1 Arguments
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {
    public void accept(T t) throws Throwable;
}
