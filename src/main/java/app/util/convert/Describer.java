/*
 * Single-method interface that turns a value of type T into a string.
 */
package app.util.convert;

public interface Describer<T> {
    String convert(T t);
}
