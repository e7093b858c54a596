/*
 * Concrete StringEvaluator that declares no members of its own and relies on inherited ones.
 */
package evaluator.string;

public class DefaultStringEvaluator implements StringEvaluator {
}
