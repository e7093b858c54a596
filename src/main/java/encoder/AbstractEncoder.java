package encoder;

import ch.qos.logback.core.spi.d_2;

/**
 * Base for encoders, carrying a public started flag.
 */
abstract public class AbstractEncoder<E> extends d_2  implements Encoder<E> {
    public boolean started;
}
