/*
 * Describer specialised to turn stack trace arrays into text.
 */
package stacktrace;

import app.util.convert.Describer;

public interface StackTraceConverter extends Describer<StackTraceElement[]> {
}
