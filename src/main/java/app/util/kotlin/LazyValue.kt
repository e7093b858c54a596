/*
 * Exposes a value together with a flag saying whether it is initialized.
 */
package app.util.kotlin

public interface LazyValue<T> {
    val value: T

    val isInitialized: Boolean
}
