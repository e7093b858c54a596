/*
 * Base for encoders: logback context access plus a public started flag.
 */
package encoder;

import ch.qos.logback.core.spi.ContextAwareBase;

abstract public class AbstractEncoder<E> extends ContextAwareBase  implements Encoder<E> {
    public boolean started;
}
