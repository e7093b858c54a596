/*
 * Declares an empty generic interface carrying only a return type parameter.
 */
package app.util.kotlin

public interface FunctionType<R>
