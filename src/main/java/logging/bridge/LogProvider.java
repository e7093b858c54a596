package logging.bridge;

/**
 * Common type of the event-logger holders here (LeveledLogger, NoopLogger); they share no calls.
 */
public interface LogProvider {
}
