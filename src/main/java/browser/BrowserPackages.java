package browser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Browsers and search apps that open a block page URL with ACTION_VIEW (the browsers that
 * BrowserAccessibility watches).
 */
public class BrowserPackages {
    public static final Set<String> BROWSERS = new HashSet<>(Arrays.asList(
            "com.google.android.browser", "com.android.browser", "com.htc.sense.browser", "com.asus.browser",
            "com.amazon.cloud9", "com.chrome.beta", "com.android.chrome", "com.sec.android.app.sbrowser"));

    public static final Set<String> SEARCH_ENGINES = new HashSet<>(Arrays.asList(
            "com.google.android.googlequicksearchbox"));

    public static boolean isBrowser(String pkgName) {
        return BROWSERS.contains(pkgName);
    }

    public static boolean isSearchEngine(String pkgName) {
        return SEARCH_ENGINES.contains(pkgName);
    }
}
