package pairs;

/**
 * One HTTP response header (name may be null for the status line).
 */
public class Header {
    public final String key;
    public final String value;

    public Header(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
