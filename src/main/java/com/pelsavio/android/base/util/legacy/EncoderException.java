package com.pelsavio.android.base.util.legacy;

/**
 * <p>
 * Thrown when there is an exception during Encoding process.
 * </p>
 */

@Deprecated
public class EncoderException extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public EncoderException(String message) {
        super(message);
    }
}
