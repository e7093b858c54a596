/*
 * Queries a logback context's status list after a cutoff time. filterSince keeps the statuses
 * dated at or after the cutoff. The instance methods run that filter over a fresh copy of the
 * stored manager's list, either to find a matching message or to find the highest level.
 */
package app.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.status.StatusManager;

public class ConfigStatusChecker {
  public StatusManager statusManager;

  public ConfigStatusChecker(Context context) {
    this.statusManager = context.getStatusManager();
  }

  /**
   * True only when the context has a status manager with at least one status listener registered;
   * the statuses themselves are not inspected.
   */
  public static boolean hasStatuses(Context context) {
    StatusManager sm = context.getStatusManager();
    if (sm == null)
      return false;
    List<StatusListener> appenderList = sm.getCopyOfStatusListenerList();
    if (appenderList == null || appenderList.size() == 0)
      return false;
    return true;
  }

  public static List<Status> filterSince(List<Status> statusList, long since) {
    List<Status> filtered = new ArrayList<Status>();

    for (Status status : statusList) {
      if ((status.getDate() >= since)) {
        filtered.add(status);
      }
    }

    return filtered;
  }

  public boolean containsStatus(long since, int min, String regex) {
    List<Status> filtered = filterSince(statusManager.getCopyOfStatusList(), since);

    Pattern p = Pattern.compile(regex);
    for (Status s : filtered) {
      // The level must equal min exactly, not merely reach it. lookingAt also requires the pattern
      // to match at the start of the message, so "XML_PARSING failed" matches but "Error:
      // XML_PARSING" does not.
      if ((min == s.getLevel()) && (p.matcher(s.getMessage()).lookingAt())) {
        return true;
      }
    }

    return false;
  }

  public int getMaxLevelSince(long since) {
    List<Status> filtered = filterSince(statusManager.getCopyOfStatusList(), since);

    int max = 0;
    for (Status s : filtered) {
      if (s.getLevel() > max) {
        max = s.getLevel();
      }
    }
    return max;
  }

  public boolean hasXmlParsingError(long since) {
    return containsStatus(since, 2, "XML_PARSING");
  }

  /**
   * Return true if there is no XML cfg parsing error since given time.
   */
  public boolean isXmlParsingOk(long since) {
    return (!hasXmlParsingError(since));
  }
}
