package url;

import android.util.Patterns;

/**
 * URL forms used when the user adds an allow/block list entry.
 */
public class UrlUtils {
    /**
     * Trimmed, with a lower-case scheme ("http://" when none is given).
     */
    public static String normalizeUrl(String url) {
        return app.url.utils.UrlUtils.INSTANCE.normalizeScheme(url);
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * The URL without its query and fragment.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) end = Math.min(end, query);
        if (fragment >= 0) end = Math.min(end, fragment);
        return url.substring(0, end);
    }

    /**
     * Scheme and host (with port) of the URL, without any path.
     */
    public static String getRootUrl(String url) {
        if (url == null) {
            return null;
        }
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : scheme + 3;
        int slash = url.indexOf('/', start);
        return slash < 0 ? url : url.substring(0, slash);
    }
}
