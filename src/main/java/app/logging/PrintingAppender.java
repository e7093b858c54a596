/*
 * Status listener that prints statuses to a stream chosen by the subclass. While started, it
 * prints each status event as it arrives. start also replays the context's statuses added within
 * the recent window, so output from just before registration still appears.
 */
package app.logging;

import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.PrintStream;
import java.util.List;

public abstract class PrintingAppender extends ContextAwareBase
    implements StatusListener, LifeCycle {
  public String prefix;
  public boolean started = false;
  // milliseconds within which status is considered newly added
  public long recentWindowMillis = 300;

  public abstract PrintStream getPrintStream();

  public final boolean isRecent(long now, long timestamp) {
    // The comparison is strict: with the 300 ms default, a status 299 ms old is recent and one
    // exactly 300 ms old is not.
    return ((now - timestamp) < recentWindowMillis);
  }

  public final void print2(Status status) {
    StringBuilder stringBuilder = new StringBuilder();
    if (prefix != null) {
      stringBuilder.append(prefix);
    }
    // StatusPrinter appends the formatted status, with an empty indent, after the optional prefix.
    StatusPrinter.buildStr(stringBuilder, "", status);
    getPrintStream().print(stringBuilder);
  }

  /**
   * Prints the statuses that were added within the recent window.
   */
  public final void printRecent() {
    if (context == null) {
      return;
    }

    long now = System.currentTimeMillis();
    List<Status> statusList = context.getStatusManager().getCopyOfStatusList();
    for (Status status : statusList) {
      if (isRecent(now, status.getDate())) {
        print2(status);
      }
    }
  }

  @Override
  public void addStatusEvent(Status status) {
    if (!started)
      return;

    print2(status);
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void start() {
    started = true;
    if (recentWindowMillis > 0) {
      printRecent();
    }
  }

  @Override
  public void stop() {
    started = false;
  }
}
