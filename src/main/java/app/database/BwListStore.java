package app.database;

import android.content.Context;

import app.urlfilter.PatternCache;
import entity.BwListEntry;

/**
 * The in-memory patterns of one allow/block list type, kept in step with the database.
 */
public class BwListStore<T> {
    public final int type;

    public BwListStore(int type) {
        this.type = type;
    }

    public static BwListStore<BwListEntry> forType(Context context, int type) {
        return new BwListStore<>(type);
    }

    public void clearAll() {
        PatternCache.getInstance().clear2(type);
    }

    public void removeById(String id) {
        PatternCache.getInstance().remove(type, id);
    }

    public void updateEntry(String id, String url, String name) {
        PatternCache.getInstance().replace(type, id, url);
    }

    public void addEntry(BwListEntry entry) {
        PatternCache.getInstance().add2(type, entry.getUrl(), entry.getId());
    }
}
