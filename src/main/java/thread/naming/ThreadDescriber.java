/*
 * Narrows the generic Describer to threads so implementations can be typed by it.
 */
package thread.naming;

import app.util.convert.Describer;

public interface ThreadDescriber extends Describer<Thread> {
}
