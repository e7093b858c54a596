/*
 * Evaluator contract for events of type E: a named, context-aware component with a start/stop
 * lifecycle that returns true or false for each event.
 */
package filter.evaluator;

import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.spi.ContextAware;
import ch.qos.logback.core.spi.LifeCycle;

  public interface FilterEvaluator<E> extends ContextAware, LifeCycle
{
  public boolean evaluate(E event) throws NullPointerException, EvaluationException;

  public String getName();
}
