package app.net;

import javax.net.ssl.SSLException;

/**
 * Custom exception to model session initialization failure.
 *
 */
public final class SessionInitException extends SSLException {
    /**
     * Wraps the failure from the callback as the cause so the original error stays available.
     */
    public SessionInitException(Throwable cause) {
        super("session initialization callback failed", cause);
    }
}
