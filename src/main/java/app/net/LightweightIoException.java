package app.net;

import java.io.IOException;

/**
 * Base for {@link IOException}s that skip capturing a stack trace.
 *
 */
public abstract class LightweightIoException extends IOException {
    /**
     * Skips stack capture, making these cheap to throw on hot paths; traces will be empty.
     */
    @Override public final Throwable fillInStackTrace() {
        return this;
    }
}
