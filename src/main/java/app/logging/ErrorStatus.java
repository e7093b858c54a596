/*
 * Status subtype that fixes the level at 2, optionally carrying a throwable.
 */
package app.logging;

public class ErrorStatus extends AbstractStatus {
  public ErrorStatus(String msg, Object origin) {
    super(2, msg, origin);
  }

  public ErrorStatus(String msg, Object origin, Throwable t) {
    super(2, msg, origin, t);
  }
}
