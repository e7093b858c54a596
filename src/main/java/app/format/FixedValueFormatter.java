package app.format;

/**
 * A {@link ValueFormatter} that always formats a value as a fixed string.
 */
public class FixedValueFormatter implements ValueFormatter
{
    public final String value;

    /**
     * Creates an instance that always formats a value to the same string.
     */
    public FixedValueFormatter(String value) {
        this.value = value;
    }

    /**
     * Both arguments are ignored; every call returns the same string, including null if null was
     * given.
     */
    @Override
    public String format(int child, long value) {
        return this.value;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }
}
