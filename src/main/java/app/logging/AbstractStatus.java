package app.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the status classes here: a level, a message, the object that raised it, an optional
 * throwable, the creation time and nested child statuses.
 */
public abstract class AbstractStatus implements Status {
  public final int level;
  public final String message;
  public final Object origin;
  public final Throwable throwable;
  public final long timestamp = System.currentTimeMillis();
  public final List<Status> children = new ArrayList<Status>();

  public AbstractStatus(int level, String msg, Object origin) {
    this(level, msg, origin, null);
  }

  public AbstractStatus(int level, String msg, Object origin, Throwable t) {
    this.level = level;
    this.message = msg;
    this.origin = origin;
    this.throwable = t;
  }

  /**
   * The highest level of this status and all its descendants.
   */
  @Override
  public synchronized int getEffectiveLevel() {
    int result = level;
    for (Status child : children) {
      result = Math.max(result, child.getEffectiveLevel());
    }
    return result;
  }

  @Override
  public Long getTimestamp() {
    return timestamp;
  }

  @Override
  public int getLevel() {
    return level;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public Throwable getThrowable() {
    return throwable;
  }

  @Override
  public synchronized boolean hasChildren() {
    return !children.isEmpty();
  }

  @Override
  public synchronized Iterator<Status> iterator() {
    return children.iterator();
  }
}
