package app.data;

import android.content.Context;

import app.evdevan.WtpPreferences;
import app.repository.AppRepository;
import app.urlfilter.PatternCache;

/**
 * Start-up work of the SDK: initialises the URL parser and fills the list patterns from the
 * stored allow/block lists.
 */
public class RepackHelper {
    public static final int[] LIST_TYPES = {0, 1, 2, 3, 10, 12};

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        WtpPreferences.initJniFull();
        AppRepository repository = RepositoryFactory.create(context);
        for (int type : LIST_TYPES) {
            PatternCache.getInstance().replaceAll(type, repository.getEntries(type));
        }
    }
}
