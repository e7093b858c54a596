package app.text;

// Written from its one caller (app.buffer.ByteBufferSet.toString): a StringBuilder that starts with the given text.
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder builderFor(String s) {
        return new StringBuilder(s);
    }
}
