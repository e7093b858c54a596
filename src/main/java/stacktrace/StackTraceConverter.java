package stacktrace;

import formatter.Describer;

/**
 * Describer specialised for stack frame arrays.
 */
public interface StackTraceConverter extends Describer<StackTraceElement[]> {
}
