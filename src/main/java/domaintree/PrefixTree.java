package domaintree;

/** Names with a leading wildcard ("*.example.com"), exact names, and "*" as the default. */
public final class PrefixTree {
    public final LabelTree tree = new LabelTree(true);
    public String defaultValue;

    public void add(String key, String value) {
        if (key.equals("*")) {
            defaultValue = value;
        } else if (key.startsWith("*.")) {
            tree.insert(key.substring(2), value, 2);
        } else {
            tree.insert(key, value, 1);
        }
    }
}
