/*
 * Encoder contract: header bytes, then bytes for each event, with logback context.
 */
package encoder;

import ch.qos.logback.core.spi.ContextAware;
import ch.qos.logback.core.spi.LifeCycle;

public interface Encoder<E> extends ContextAware, LifeCycle {

    byte[] header();

    byte[] encode(E event);
}
