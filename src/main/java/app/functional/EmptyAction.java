/*
 * Declares no methods, so implementing it adds a type but no behavior.
 */
package app.functional;

public interface EmptyAction {
}
