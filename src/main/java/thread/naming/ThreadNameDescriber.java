/*
 * Describes a thread as its name prefixed with "Thread: "; a null thread throws.
 */
package thread.naming;

public class ThreadNameDescriber implements ThreadDescriber {
    @Override
    public String convert(Thread thread) {
        return "Thread: " + thread.getName();
    }
}
