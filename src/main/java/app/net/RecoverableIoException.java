/*
 * Non-final base of ConnectionAbortException and ConnectionResetException; like its parent it
 * records no stack trace.
 */
package app.net;

public class RecoverableIoException extends LightweightIoException { }
