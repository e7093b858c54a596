package evaluator.string;

import describer.Describer;

/**
 * Describer specialised to String values.
 */
public interface StringEvaluator extends Describer<String> {
}
