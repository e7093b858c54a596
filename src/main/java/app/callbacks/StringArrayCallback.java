/*
 * Narrows the generic Describer interface to String arrays and adds no members of its own.
 */
package app.callbacks;

import app.util.convert.Describer;

public interface StringArrayCallback extends Describer<String[]> {
}
