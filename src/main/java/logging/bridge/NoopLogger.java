/*
 * LogProvider with one shared instance, which getInstance returns; it adds no logging members.
 */
package logging.bridge;

public class NoopLogger implements LogProvider {
    public final static NoopLogger INSTANCE = new NoopLogger ();

    public static LogProvider getInstance(){
        return INSTANCE;
    }
}
