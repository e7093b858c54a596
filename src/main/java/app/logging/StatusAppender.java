/*
 * Callback contract for receiving each status handed to it.
 */
package app.logging;

public interface StatusAppender {
  void append(Status status);
}
