package app.format;

/**
 * Value formatters are used to format values of various kinds.
 */
public interface ValueFormatter
{
    /**
     * The child argument is passed through to implementations; neither implementation here reads
     * it.
     */
    String format(int child, long value);

    boolean isDynamic();
}
