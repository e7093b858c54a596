/*
 * Specializes Describer to String values and adds no methods.
 */
package evaluator.string;

import app.util.convert.Describer;

public interface StringEvaluator extends Describer<String> {
}
