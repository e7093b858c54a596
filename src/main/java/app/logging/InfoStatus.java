/*
 * Status subtype fixed at level 0, taking no throwable.
 */
package app.logging;

public class InfoStatus extends AbstractStatus {
  public InfoStatus(String msg, Object origin) {
    super(0, msg, origin);
  }
}
