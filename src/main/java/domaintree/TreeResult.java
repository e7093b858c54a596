package domaintree;

/** A lookup result: matchType 0 = no match, 1 = exact (value), 2 = wildcard (wildcardValue). */
public final class TreeResult {
    public int matchType;
    public String value;
    public String wildcardValue;
}
