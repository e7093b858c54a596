/*
 * Direct LightweightIoException subtype outside RecoverableIoException; it records no stack trace.
 */
package app.net;

public final class FramingException extends LightweightIoException { }
