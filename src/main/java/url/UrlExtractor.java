package url;

import android.util.Patterns;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;

import app.url.utils.UrlUtils;

/**
 * Finds web URLs in a piece of text.
 */
public class UrlExtractor {
    /**
     * Each URL found, in text order, mapped to its scheme ("http", "https" or "default").
     */
    public static LinkedHashMap<String, String> extractUrls(String text) {
        LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            urls.put(url, UrlUtils.INSTANCE.getScheme(url));
        }
        return urls;
    }
}
