/*
 * String cleanup helpers in which null input is returned as null.
 */
package app.zenderen;

import android.text.TextUtils;

public class StringUtils {
    public static String removeWhitespace(String src)
    {
        // Null and empty strings are returned unchanged.
        if (TextUtils.isEmpty(src)) return src;

        String pattern = "";
        return src.replaceAll(pattern, "");
    }

    /** Removes the ASCII control characters (0x00-0x1F and 0x7F). */
    public static String deleteControlCharacters(String src) {
        return src == null ? null : src.replaceAll("\\p{Cntrl}", "");
    }
}
