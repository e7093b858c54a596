package domaintree;

import java.util.HashMap;
import java.util.Map;

/**
 * Domain names as a tree of their dot-separated labels, walked from the right (com, example, www)
 * or from the left. A node holds an exact value and a wildcard value; the wildcard value answers
 * names that go deeper than the node.
 */
public final class LabelTree {
    private final boolean fromRight;
    private final Node root = new Node();

    LabelTree(boolean fromRight) {
        this.fromRight = fromRight;
    }

    /** type 1 stores an exact value for the key, type 2 a wildcard value below it. */
    public synchronized void insert(String key, String value, int type) {
        Node node = root;
        for (String label : labels(key)) {
            node = node.children.computeIfAbsent(label, k -> new Node());
        }
        if (type == 1) {
            node.value = value;
        } else {
            node.wildcardValue = value;
        }
    }

    public synchronized TreeResult find(String key) {
        TreeResult result = new TreeResult();
        String wildcard = null;
        Node node = root;
        for (String label : labels(key)) {
            if (node.wildcardValue != null) {
                wildcard = node.wildcardValue;
            }
            node = node.children.get(label);
            if (node == null) {
                break;
            }
        }
        if (node != null && node.value != null) {
            result.matchType = 1;
            result.value = node.value;
        } else if (wildcard != null) {
            result.matchType = 2;
            result.wildcardValue = wildcard;
        }
        return result;
    }

    private String[] labels(String key) {
        String[] parts = key.toLowerCase().split("\\.");
        if (fromRight) {
            for (int i = 0, j = parts.length - 1; i < j; i++, j--) {
                String t = parts[i];
                parts[i] = parts[j];
                parts[j] = t;
            }
        }
        return parts;
    }

    private static final class Node {
        final Map<String, Node> children = new HashMap<>();
        String value;
        String wildcardValue;
    }
}
