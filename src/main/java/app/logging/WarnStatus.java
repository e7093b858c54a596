/*
 * Status subtype fixed at level 1, optionally carrying a throwable.
 */
package app.logging;

public class WarnStatus extends AbstractStatus {
  public WarnStatus(String msg, Object origin) {
    super(1,msg, origin);

  }

  public WarnStatus(String msg, Object origin, Throwable t) {
    super(1, msg, origin, t);
  }
}
