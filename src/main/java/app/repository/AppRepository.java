/*
 * Keeps URL filter data in two places: database rows reached through a UrlFilterDao, and per-type
 * BwListStore objects obtained from the application context. Write methods pass the DAO work to
 * runOnBackground and, for list changes, update the matching BwListStore at once on the caller's
 * thread, so the store can change before the database does. Reads query the DAO on the calling
 * thread or return LiveData. getInstance must run first, because it sets the static appContext
 * that every BwListStore lookup uses.
 */
package app.repository;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.pelsavio.android.base.util.Log;

import app.risk.BlockInfo;
import app.database.BwListStore;
import entity.BwListEntry;
import entity.CacheEntry;
import entity.HistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class AppRepository
{
    public static final String TAG = "s";
    public static final Object LOCK = new Object();
    public static AppRepository instance;
    public static Context appContext;
    public final UrlFilterDao store;
    public final Executor executor;

    public AppRepository(UrlFilterDao database, Executor executor)
    {
        store = database;
        this.executor = executor;
    }

    /**
     * The method lock and LOCK both guard creation; once built, later calls ignore their context,
     * database and executor arguments.
     */
    public static synchronized AppRepository getInstance(Context context,
                                                         UrlFilterDao database,
                                                         Executor executor)
    {
        Log.debug(TAG, "Getting the repository");
        if (instance == null)
        {
            synchronized (LOCK)
            {
                appContext = context.getApplicationContext();
                instance = new AppRepository(database, executor);
                Log.debug(TAG, "Made new repository");
            }
        }
        return instance;
    }

    public final boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Deletes through deleteHistoryBeyondLimit, whereas removeBeforeTime uses
     * deleteHistoryOlderThan.
     */
    public void deleteOlderThan(final long date)
    {
        runOnBackground(() -> removeExpired(date));
    }

    public final void executeInBackground(Runnable runnable)
    {
        executor.execute(runnable);
    }

    /**
     * On the main thread the work is queued on the executor and this returns before it runs; on
     * another thread it runs synchronously, so a DAO exception then reaches the caller.
     */
    public final void runOnBackground(final Runnable work)
    {
        if (isMainThread())
        {
            executeInBackground(work);
        }
        else
        {   //Already off the main thread, so run the database work directly
            work.run();
        }
    }

    /**
     * From the main thread the database rows are deleted asynchronously, while the six list stores
     * are cleared before this returns.
     */
    public void clearAll()
    {
        //Clear everything in the database
        runOnBackground(store::deleteAllBwList);

        //Tell each list store to clear itself
        int[] types = new int[]{2, 0, 3, 1, 12, 10};
        for (int type: types)
        {
            final BwListStore<?> list = BwListStore.forType(appContext, type);
            list.clearAll();
        }
    }

    private void removeById(int bwType)
    {
        store.deleteBwListByType(bwType);
    }

    public void removeByType(int bwType)
    {
        runOnBackground(() -> removeById(bwType));

        final BwListStore<?> list = BwListStore.forType(appContext, bwType);
        list.clearAll();
    }

    private void removeByName(String name)
    {
        store.deleteBwListById(name);
    }

    /**
     * The database delete matches the name only, whatever its type, while the in-memory removal
     * touches only the store for type.
     */
    public void removeByNameAndType(String name, int type)
    {
        runOnBackground(() -> removeByName(name));

        final BwListStore<?> list = BwListStore.forType(appContext, type);
        list.removeById(name);
    }

    private void removeByKey(String key)
    {
        store.deleteCacheByUrl(key);
    }

    public void removeByIdentifier(String key)
    {
        runOnBackground(() -> removeByKey(key));
    }

    /**
     * An IllegalStateException from the DAO is printed and swallowed, so a failed history cleanup
     * is silent.
     */
    private void removeBefore(long date)
    {
        try
        {
            store.deleteHistoryOlderThan(date);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    public void removeBeforeTime(long date)
    {
        runOnBackground(() -> removeBefore(date));
    }

    public LiveData<List<BwListEntry>> observeEntries(int type)
    {
        return store.observeBlockListByType(type);
    }

    /**
     * The query runs on the caller's thread; unlike the writes it is not moved off the main
     * thread.
     */
    public List<BwListEntry> getEntries(int type)
    {
        return store.getBlockListByType(type);
    }

    /**
     * Any Throwable is printed and replaced by an empty list, so callers cannot tell a failure
     * from having no rules.
     */
    public List<CacheEntry> getRules()
    {
        try
        {
            return store.getCacheEntries();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public LiveData<List<HistoryEntry>> observeSchedules()
    {
        return store.observeHistory();
    }

    /**
     * Inserts the entry into the DAO; addEntry uses it to persist a new entry.
     */
    private void removeEntry(BwListEntry entry)
    {
        store.insertBwListEntry(entry);
    }

    private void removeRecord(String domain, String pkg, String devrec)
    {
        store.updateBwListEntry(domain, pkg, devrec);
    }

    /**
     * As in removeBefore, an IllegalStateException is printed and swallowed.
     */
    private void removeExpired(long when)
    {
        try
        {
            store.deleteHistoryBeyondLimit(when);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    private void insertRule(CacheEntry rule)
    {
        store.insertCache(rule);
    }

    private void insertSchedule(HistoryEntry schedule)
    {
        store.insertHistory(schedule);
    }

    public void updateRecord(final String domain, int list, final String pkgName, final String devRecord)
    {
        runOnBackground(() -> removeRecord(domain, pkgName, devRecord));

        final BwListStore<?> bwList = BwListStore.forType(appContext, list);
        bwList.updateEntry(domain, pkgName, devRecord);
    }

    public void addEntry(String domain,
                          String pathName,
                          int bwListType)
    {
        // The same entry object goes to the database task and to the list store.
        final BwListEntry entry = new BwListEntry(domain, pathName, bwListType);
        runOnBackground(() -> removeEntry(entry));

        final BwListStore<?> bwList = BwListStore.forType(appContext, bwListType);
        bwList.addEntry(entry);
    }

    public void addRule(String from,
                         int type,
                         int category,
                         int service,
                         int score,
                         int level,
                         long timestamp)
    {
        final CacheEntry rule = new CacheEntry(from, type, category, service, score, level, timestamp);
        runOnBackground(() -> insertRule(rule));
    }

    /**
     * info.category is passed twice, filling both the type and the category slots of the
     * CacheEntry.
     */
    public void addRuleFromConfig(String url, BlockInfo info)
    {
        // The positional mapping does not follow the names: info.risk fills the service slot,
        // info.wildcardLevel fills level, and info.timeToLive fills the timestamp.
        addRule(url, info.category, info.category, info.risk, info.score, info.wildcardLevel, info.timeToLive);
    }

    public void addSchedule(String domain,
                             String ip,
                             int action,
                             int score,
                             int timestamp)
    {
        final HistoryEntry schedule = new HistoryEntry(domain, ip, action, score, timestamp);
        runOnBackground(() -> insertSchedule(schedule));
    }

    /**
     * Positional mapping: info.blockedType fills action, info.category fills score and info.risk
     * fills timestamp.
     */
    public void addScheduleFromConfig(String url, String ip, BlockInfo info)
    {
        addSchedule(url, ip, info.blockedType, info.category, info.risk);
    }
}
