/*
 * RecoverableIoException subtype with no fields; inherits the skipped stack-trace capture.
 */
package app.net;

public final class ConnectionAbortException extends RecoverableIoException { }
