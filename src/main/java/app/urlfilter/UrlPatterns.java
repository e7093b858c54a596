/*
 * Turns URL patterns that use * wildcards into a case-insensitive regex for the host and another
 * for the path.
 */
package app.urlfilter;

import java.util.Locale;
import java.util.regex.Pattern;

public class UrlPatterns {
    /**
     * A URL in the text of Chrome's address bar.
     */
    public static final Pattern CHROME_URL = android.util.Patterns.WEB_URL;

    public static final Pattern SPECIAL_CHARS = Pattern.compile("([+\\[\\](){}\\$.?\\^|])");

    public static String escape(String str) {
        // Metacharacters are escaped before * is replaced, so the dots added by ".*" stay
        // unescaped; for example, "*.example.com" becomes .*\.example\.com.
        return SPECIAL_CHARS.matcher(str).
                replaceAll("\\\\$1").
                replace("*", ".*");
    }

    public static CompiledPattern parse(String str) {
        CompiledPattern result = new CompiledPattern();

        if (str == null || str.length() == 0) {
            return result;
        }

        str = stripScheme(str);
        str = escape(str);
        // Escaping does not touch "/", so the split still finds the first slash.
        String[] parts = splitHostPath(str);
        parts[0] = ensureTrailingWildcard(parts[0]);

        result.domainPattern = Pattern.compile(parts[0], Pattern.CASE_INSENSITIVE);
        result.pathPattern = Pattern.compile(parts[1], Pattern.CASE_INSENSITIVE);

        return result;
    }

    public static String ensureTrailingWildcard(String part) {
        if (part.endsWith("/") || part.endsWith("\\")) {
            if (part.length() == 1) {
                part = "";
            } else {
                part = part.substring(0, part.length() - 1);
            }
        }

        return part + "/*";
    }

    public static String stripScheme(String url) {
        String s = url.toLowerCase(Locale.ENGLISH);

        for (String scheme : new String[]{"http://", "https://"}) {
            if (s.startsWith(scheme)) {
                return url.substring(scheme.length());
            }
        }

        return url;
    }

    public static String[] splitHostPath(String str) {
        int idx = str.indexOf("/");
        // When there is no slash, or only a final one, the whole string (with that slash) is the
        // host and the path is empty; otherwise the string is split at the first slash, which is
        // dropped.
        if (idx == -1 || idx == str.length() - 1) {
            return new String[]{str, ""};
        }
        return new String[]{
                str.substring(0, idx), str.substring(idx + 1)
        };
    }

    public static class CompiledPattern {
        public String packageName =null;
        /**
         * These defaults match only an empty string; parse returns them unchanged for null or
         * empty input.
         */
        public Pattern domainPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        public Pattern pathPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("URLPattern [pk=");
            sb.append(packageName);
            sb.append(", domain=");
            sb.append(domainPattern.pattern());
            sb.append(", path=");
            sb.append(pathPattern.pattern());
            sb.append("]");
            return sb.toString();
        }
    }
}
