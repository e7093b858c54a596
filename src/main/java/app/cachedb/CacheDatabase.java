package app.cachedb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.List;

import app.repository.UrlFilterDao;
import app.risk.BlockInfo;
import entity.BwListEntry;
import entity.CacheEntry;
import entity.HistoryEntry;

/**
 * The web threat protection database: URL verdict cache, allow/block lists and block history.
 */
@Database(entities = {CacheEntry.class, BwListEntry.class, HistoryEntry.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {
    private static volatile CacheDatabase instance;

    public abstract UrlFilterDao getDao();

    public static CacheDatabase of(Context context) {
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "wtp.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * One row per key: an older row under the same key is replaced.
     */
    public void saveEntry(String key, BlockInfo be) {
        getDao().deleteCacheByUrl(key);
        getDao().insertCache(new CacheEntry(key, be.category, be.category, be.risk, be.score, be.wildcardLevel, be.timeToLive));
    }

    public void deleteEntry(String key) {
        getDao().deleteCacheByUrl(key);
    }

    public List<CacheEntry> loadEntries() {
        return getDao().getCacheEntries();
    }
}
