/*
 * Two-argument action returning nothing whose body may throw any Throwable, checked included.
 */
package app.functional;

@FunctionalInterface
public interface ThrowingBiConsumer<T1, T2> {
    public void accept(T1 t1, T2 t2) throws Throwable;
}
