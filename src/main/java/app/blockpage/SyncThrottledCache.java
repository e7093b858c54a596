package app.blockpage;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.LastUsedMap;
import com.pelsavio.unified.helpers.TimeUtils;

import app.config2.BaseConfig;

import app.support.BackgroundExecutor;

import app.risk.BlockInfo;

import agent.core.AppSettings;

public class SyncThrottledCache {
    //  Time of the last handled request per key
    public static final LastUsedMap<String, Long> recentSyncs = new LastUsedMap<>(512, true);


    public static void recordAndPersist(final String categoryName, final String rootDomain, final BlockInfo binfo, final long uls, final Context context) {

        AppSettings.sPolicyConfig.addBlockEvent(categoryName, rootDomain, binfo.category, binfo.risk, binfo.getBlockedTypeName(), binfo.category, uls);

        saveEntry(context, rootDomain, categoryName, binfo);
    }

    /**
     * Synchronized so the check and the put are atomic; two calls with one key cannot both pass.
     * The sync flag is unused here.
     */
    public static synchronized void syncThrottled(Context context, boolean sync, String categoryName, String rootDomain, BlockInfo binfo) {

        long uls = TimeUtils.now();

        //  Remove any trailing '/'
        final String trimmedDomain = rootDomain.endsWith("/") ? rootDomain.substring(0, rootDomain.length() - 1) : rootDomain;

        //  If the root domain is an empty string, use the category name as storage key
        String key = TextUtils.isEmpty(trimmedDomain) && !TextUtils.isEmpty(categoryName) ? categoryName : trimmedDomain;

        final Long lastSync = recentSyncs.get(key);

        //  If less than a minute ago, don't sync
        if (Math.abs(uls - (lastSync == null ? 0L : lastSync)) < 60000) {
            return;
        }

        //  Add to the most recent hits cache
        recentSyncs.put(key, uls);

        BackgroundExecutor.execute(() -> recordAndPersist(categoryName, trimmedDomain, binfo, uls, context));
    }

    public static void saveEntry(final Context context, final String rootDomain, String categoryName, final BlockInfo binfo) {

        BaseConfig.getInstance().getTracker().track(rootDomain, categoryName, binfo);
    }
}
