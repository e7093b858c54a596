/*
 * Singleton that checks a URL against one collection in the shared PatternCache. The URL is turned
 * into a host and a path the same way UrlPatterns.parse builds patterns. A pattern matches only
 * when its domain regex matches the whole host and its path regex matches the whole path.
 */
package app.urlfilter;

import com.pelsavio.android.base.util.Log;

public class UrlMatcher {

    public PatternCache cache = null;

    public static UrlMatcher instance;

    public UrlMatcher() {
        cache = PatternCache.getInstance();
    }

    public synchronized static UrlMatcher getInstance() {
        if (instance == null) {
            instance = new UrlMatcher();
        }

        return instance;
    }

    public synchronized boolean matches2(int type, String url) {
        if (url == null || url.length() == 0) return false;
        try {
            // The scheme is stripped as it is from the patterns (UrlPatterns.parse).
            String[] parts = UrlPatterns.splitHostPath(UrlPatterns.stripScheme(url));

            // The cached list is iterated here while holding the cache's lock as well as this
            // matcher's.
            synchronized (cache) {
            for (UrlPatterns.CompiledPattern pattern : cache.get(type)) {


                if (!pattern.domainPattern.matcher(parts[0]).matches()) {
                    continue;
                }

                if (!pattern.pathPattern.matcher(parts[1]).matches()) {
                    continue;

                }

                Log.debug("match type " + type + " for pattern " + pattern);
                return true;
            }
            }
        } catch (Exception e) {
            // Any exception is printed and treated as no match.
            e.printStackTrace();
        }

        return false;
    }

    public synchronized boolean matchesAny(int key, String urlOrHostname, String optionalWebsite) {



        // The second URL is checked only when the first does not match; a null or empty
        // optionalWebsite just yields false.
        return matches2(key, urlOrHostname) || matches2(key, optionalWebsite);
    }

}
