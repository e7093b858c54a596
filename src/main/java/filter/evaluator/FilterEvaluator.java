package filter.evaluator;

import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.spi.c;
import ch.qos.logback.core.spi.h_2;

  /**
   * Evaluates an event to a boolean and has a name.
   */
  public interface FilterEvaluator<E> extends c, h_2
{
  public boolean evaluate(E event) throws NullPointerException, EvaluationException;

  public String getName();
}
