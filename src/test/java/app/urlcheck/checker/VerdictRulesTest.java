package app.urlcheck.checker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mmkv.MMKV;

import app.evdevan.WtpPreferences;
import app.urlfilter.PatternCache;
import app.urlfilter.UrlMatcher;

/**
 * The rules a verdict rests on: score thresholds, category groups, list patterns. A plain
 * Application: XdrApp's start fills the list patterns from the stored lists on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerdictRulesTest {
    private final ParentControlChecker rules = new ParentControlChecker();

    @Before
    public void setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scoreThresholdsPerProtectionLevel() {
        assertTrue(rules.isWebReputationBlocked(0, 50, false));
        assertFalse(rules.isWebReputationBlocked(0, 51, false));
        assertTrue(rules.isWebReputationBlocked(1, 65, false));
        assertFalse(rules.isWebReputationBlocked(1, 66, false));
        assertTrue(rules.isWebReputationBlocked(2, 80, false));
        assertFalse(rules.isWebReputationBlocked(2, 81, false));
        // 71 is "untested": blocked only when untested sites are not let through.
        assertTrue(rules.isWebReputationBlocked(2, 71, false));
        assertFalse(rules.isWebReputationBlocked(2, 71, true));
        assertFalse(rules.isWebReputationBlocked(3, 0, false));
    }

    @Test
    public void parentalControlCategoriesPerLevel() {
        assertTrue(rules.isParentControlBlocked(0, 0x01000000));   // category 1 in every group
        assertTrue(rules.isParentControlBlocked(0, 0x4F000600));   // any byte counts: 6
        assertFalse(rules.isParentControlBlocked(0, 0x04000000));  // 4 only from level 1 on
        assertTrue(rules.isParentControlBlocked(1, 0x04000000));
        assertFalse(rules.isParentControlBlocked(1, 0x0A000000));  // 10 only at level 2
        assertTrue(rules.isParentControlBlocked(2, 0x0A000000));
        WtpPreferences.prefs.encode("pc_custom_category_77", true);
        assertTrue(rules.isParentControlBlocked(9, 77));            // level 9: the user's own categories
        assertFalse(rules.isParentControlBlocked(9, 78));
    }

    @Test
    public void listPatternsMatchHostAndPath() {
        PatternCache.getInstance().add2(3, "shop.test/cart/*", "p1");
        PatternCache.getInstance().add2(3, "*.ads.test", "p2");
        UrlMatcher matcher = UrlMatcher.getInstance();
        assertTrue(matcher.matches2(3, "shop.test/cart/item"));
        assertTrue(matcher.matches2(3, "SHOP.test/Cart/x"));
        assertTrue(matcher.matches2(3, "https://shop.test/cart/item"));   // the scheme goes, as from the patterns
        assertFalse(matcher.matches2(3, "shop.test/home"));
        assertTrue(matcher.matches2(3, "x.ads.test"));
        assertFalse(matcher.matches2(3, "x.ads.test/page"));   // a pattern without a path matches the bare host only
        assertFalse(matcher.matches2(3, "ads.test.example"));
        assertTrue(matcher.matchesAny(3, "other.test", "shop.test/cart/1"));
    }
}
