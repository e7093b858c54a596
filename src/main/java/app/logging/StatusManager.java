/*
 * Contract for storing statuses and registering appenders, exposing both as list copies.
 */
package app.logging;

import java.util.List;

public interface StatusManager {
  void addStatus(Status status);
  void addAppender(StatusAppender appender);
  boolean detachAppender(StatusAppender appender);
  List<Status> getCopyOfStatusList();
  List<StatusAppender> getCopyOfAppenders();
}
