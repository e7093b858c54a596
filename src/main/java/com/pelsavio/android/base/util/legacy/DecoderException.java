package com.pelsavio.android.base.util.legacy;

/**
 * <p>
 * Thrown when a Decoder has encountered a failure condition during a decode.
 * </p>
 */

@Deprecated
public class DecoderException extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public DecoderException(String message) {
        super(message);
    }
}
