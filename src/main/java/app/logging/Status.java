package app.logging;

import java.util.Iterator;

/**
 * A status has a level (0 info, 1 warn, 2 error) and may hold nested child statuses.
 */
public interface Status {
  int getEffectiveLevel();
  /**
   * Returns the timestamp when {@link Status} has been created.
   */
  Long getTimestamp();

  int getLevel();

  String getMessage();

  /**
   * Returns the throwable linked to this status or null, if no such exists.
   */
  Throwable getThrowable();

  boolean hasChildren();

  Iterator<Status> iterator();
}
