package app.zenderen;

import android.text.TextUtils;

public class StringUtils {
    public static String removeWhitespace(String src)
    {
        if (TextUtils.isEmpty(src)) return src;

        String pattern = "";
        return src.replaceAll(pattern, "");
    }
}
