/*
 * Supplier counterpart: get produces a value and may throw any Throwable.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingSupplier<T> {
    public T get() throws Throwable;
}
