/*
 * String helpers that accept null, treating it as empty, blank and of length 0.
 */
package app.util;

public class TextUtils2 {

    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        // A sequence is blank when it is null, empty or all whitespace by Character.isWhitespace;
        // " \t" is blank, and "a " is not.
        if (cs == null || (strLen = length(cs)) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    public static int length(final CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }


    /**
     * Returns the text after the first occurrence of separator, so ("a=b=c", "=") gives "b=c". A
     * null or empty str is returned as it is, and a null or missing separator gives "". An empty
     * separator is found at index 0, so the whole string is returned.
     */
    public static String substringAfter(final String str, final String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        final int pos = str.indexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
}
