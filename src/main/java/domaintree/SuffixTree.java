package domaintree;

/** Names with a trailing wildcard ("example.*"), matched from their first label. */
public final class SuffixTree {
    public final LabelTree tree = new LabelTree(false);
}
