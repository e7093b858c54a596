/*
 * Converts a one-based index to zero-based by subtracting one, and 0 throws a NullPointerException
 * through throw null.
 */
package app.context;

public final class IndexUtils {
    public static final int[] typeCodes = {1, 2, 3};

    public static int toZeroBasedIndex(int oneBasedIndex){
        int zeroBasedIndex;
        switch (oneBasedIndex){
            case 0: throw null;
            default: zeroBasedIndex = oneBasedIndex - 1;
            break;
        }
        return zeroBasedIndex;
    }
}
