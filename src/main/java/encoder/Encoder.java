package encoder;

import ch.qos.logback.core.spi.c;
import ch.qos.logback.core.spi.h_2;

/**
 * Encoders turn events into bytes, with a separate header emitted ahead of the events.
 */
public interface Encoder<E> extends c, h_2 {

    byte[] header();

    byte[] encode(E event);
}
