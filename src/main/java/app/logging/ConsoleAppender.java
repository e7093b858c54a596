/*
 * Status printer that writes each status to standard output.
 */
package app.logging;

import java.io.PrintStream;

public class ConsoleAppender extends PrintingAppender {
  @Override
  public PrintStream getPrintStream() {
    return System.out;
  }
}
