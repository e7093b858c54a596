/*
 * Runs the SQL behind UrlFilterDao against a RoomDatabase for the WtpHistory, WtpBWList and
 * WtpCache tables. The constructor builds one insertion adapter per entity plus reusable
 * statements, all tied to the same database. Plain reads acquire a pooled RoomSQLiteQuery, bind
 * it, map each cursor row to an entity, and then release both cursor and query. Writes acquire a
 * shared statement, bind it, and execute it inside a transaction that commits only if execution
 * returns normally. The two observe methods instead give Room's invalidation tracker a callable,
 * which re-runs one long-lived query whenever its table changes.
 */
package app.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import entity.BwListEntry;
import entity.CacheEntry;
import entity.HistoryEntry;

public final class UrlFilterDaoImpl
  implements UrlFilterDao
{
  /**
   * The database used by every adapter and statement below; the LiveData callables also reach it
   * through getDatabase.
   */
  public final RoomDatabase db;

  /**
   * Writes a HistoryEntry with INSERT OR REPLACE; insertHistory is its only caller.
   */
  public final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfHistoryEntry;

  /**
   * Writes a BwListEntry with INSERT OR REPLACE; used by insertBwListEntry.
   */
  public final EntityInsertionAdapter<BwListEntry> __insertionAdapterOfBwListEntry;

  /**
   * Writes a CacheEntry with INSERT OR REPLACE; used by insertCache.
   */
  public final EntityInsertionAdapter<CacheEntry> __insertionAdapterOfCacheEntry;

  public final SharedSQLiteStatement __preparedStmtOfPurgeEvenTypes;

  public final SharedSQLiteStatement __preparedStmtOfPurgeOddTypes;

  public final SharedSQLiteStatement __preparedStmtOfPurgeHistoryById;

  public final SharedSQLiteStatement __preparedStmtOfDeleteHistoryById;

  /**
   * Holds the age-cutoff delete run by deleteHistoryOlderThan.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteHistoryByDate;

  /**
   * Holds the keep-newest-N delete run by deleteHistoryBeyondLimit.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteHistoryKeepRecent;

  /**
   * Holds the URL and Name update run by updateBwListEntry; its placeholders are URL, Name, then
   * _id.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateBwListEntry;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAllBwList;

  public final SharedSQLiteStatement __preparedStmtOfDeleteBwListByType;

  public final SharedSQLiteStatement __preparedStmtOfDeleteBwListById;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAllCache;

  public final SharedSQLiteStatement __preparedStmtOfDeleteCacheById;

  public final SharedSQLiteStatement __preparedStmtOfDeleteCacheByUrl;

  /**
   * Only creates the adapter and statement objects. Each one compiles its SQL when first acquired,
   * so constructing the DAO does no database work.
   */
  public UrlFilterDaoImpl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(db) {
      @Override
      public String createQuery() {
        // This column order fixes the bind indices used below: 1 _id, 2 URL, 3 PkgName, 4 Type, 5
        // Category, 6 Level, 7 DateCreated, 8 Purged.
        return "INSERT OR REPLACE INTO `WtpHistory` (`_id`,`URL`,`PkgName`,`Type`,`Category`,`Level`,`DateCreated`,`Purged`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
        // String fields are checked for null and bound as SQL NULL, because bindString does not
        // accept a null value.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getPkgName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPkgName());
        }
        // Numeric fields are widened to long. DateCreated is stored as given, so the age cutoff
        // and newest-first ordering compare these raw values.
        stmt.bindLong(4, value.getType());
        stmt.bindLong(5, value.getCategory());
        stmt.bindLong(6, value.getLevel());
        stmt.bindLong(7, value.getDateCreated());
        stmt.bindLong(8, value.getPurged());
      }
    }
    ;
    this.__insertionAdapterOfBwListEntry = new EntityInsertionAdapter<BwListEntry>(db) {
      @Override
      public String createQuery() {
        // Four placeholders in the order _id, URL, Name, Type, which the bind method must follow.
        return "INSERT OR REPLACE INTO `WtpBWList` (`_id`,`URL`,`Name`,`Type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BwListEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        // Type is the value that getBlockListByType, observeBlockListByType and deleteBwListByType
        // later filter on.
        stmt.bindLong(4, value.getType());
      }
    }
    ;
    this.__insertionAdapterOfCacheEntry = new EntityInsertionAdapter<CacheEntry>(db) {
      @Override
      public String createQuery() {
        // Nine placeholders: _id and URL are text, and indices 3 to 9 carry the numeric fields in
        // the listed column order.
        return "INSERT OR REPLACE INTO `WtpCache` (`_id`,`URL`,`Type`,`Category`,`Level`,`Score`,`WildcardLevel`,`TTL`,`DateCreated`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        stmt.bindLong(3, value.getType());
        stmt.bindLong(4, value.getCategory());
        stmt.bindLong(5, value.getLevel());
        stmt.bindLong(6, value.getScore());
        stmt.bindLong(7, value.getWildcardLevel());
        stmt.bindLong(8, value.getTtl());
        // TTL and DateCreated are bound as longs, matching getCacheEntries, which reads them back
        // with getLong.
        stmt.bindLong(9, value.getDateCreated());
      }
    }
    ;
    this.__preparedStmtOfPurgeEvenTypes = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "UPDATE WtpHistory SET Purged = 1 WHERE Type = 0 OR Type = 2";
      }
    }
    ;
    this.__preparedStmtOfPurgeOddTypes = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "UPDATE WtpHistory SET Purged = 1 WHERE Type = 1 OR Type = 3";
      }
    }
    ;
    this.__preparedStmtOfPurgeHistoryById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "UPDATE WtpHistory SET Purged = 1 WHERE _id = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteHistoryById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpHistory WHERE _id = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteHistoryByDate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Strict less-than: a cutoff of 1000 deletes a row with DateCreated 999 but keeps one with
        // 1000.
        return "DELETE FROM WtpHistory WHERE DateCreated <?";
      }
    }
    ;
    this.__preparedStmtOfDeleteHistoryKeepRecent = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // The subquery keeps the ids of the newest LIMIT rows, and every row outside that set is
        // deleted.
        return "DELETE FROM WtpHistory WHERE _id NOT IN (SELECT _id FROM WtpHistory ORDER BY DateCreated DESC LIMIT ? )";
      }
    }
    ;
    this.__preparedStmtOfUpdateBwListEntry = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Bind order must be URL, Name, _id. Swapping the first two with the third would write the
        // id into URL and match on the wrong value.
        return "UPDATE WtpBWList SET URL = ?, Name = ? WHERE _id = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteAllBwList = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList";
      }
    }
    ;
    this.__preparedStmtOfDeleteBwListByType = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList WHERE Type = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteBwListById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList WHERE _id = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteAllCache = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpCache";
      }
    }
    ;
    this.__preparedStmtOfDeleteCacheById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpCache WHERE _id = ?";
      }
    }
    ;
    this.__preparedStmtOfDeleteCacheByUrl = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpCache WHERE URL = ?";
      }
    }
    ;
  }
  
  // Lets the LiveData callables reach the database.
  public static RoomDatabase getDatabase(UrlFilterDaoImpl dao)
  {
    return dao.db;
  }
  
  // No type converters are needed by this DAO.
  public static List<Class<?>> getRequiredConverters()
  {
    return Collections.emptyList();
  }
  
  @Override
  public List<BwListEntry> getBlockListByType(int type)
  {
    // The argument count of 1 matches the single placeholder; the query comes from Room's pool and
    // must be released.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WtpBWList WHERE Type = ?", 1);
    query.bindLong(1, type);
    // Room's check that this blocking call is not made from inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    RoomDatabase database = db;
    // The cursor is used as returned, without copying it, and no cancellation signal is passed.
    Cursor cursor = DBUtil.query(database, query, false, null);
    try
    {
      // Columns are looked up by name and an exception is thrown if one is missing. A schema
      // change therefore fails here instead of reading the wrong column.
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
      int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "URL");
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Name");
      int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
      // The row count presizes the list so it does not grow while rows are added.
      List<BwListEntry> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext())
      {
        String id;
        // Nullable text columns are mapped to null explicitly before each entity is built.
        if (cursor.isNull(idIndex)) {
          id = null;
        } else {
          id = cursor.getString(idIndex);
        }
        String url;
        if (cursor.isNull(urlIndex)) {
          url = null;
        } else {
          url = cursor.getString(urlIndex);
        }
        String name;
        if (cursor.isNull(nameIndex)) {
          name = null;
        } else {
          name = cursor.getString(nameIndex);
        }
        // Type is read with getInt and passed as the fourth constructor argument, after id, url
        // and name.
        result.add(new BwListEntry(id, url, name, cursor.getInt(typeIndex)));
      }
      return result;
    }
    finally
    {
      // The finally block closes the cursor and returns the query to the pool even when mapping
      // throws.
      cursor.close();
      query.release();
    }
  }
  
  @Override
  public void deleteHistoryOlderThan(long dateCreated)
  {
    db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released only after
    // endTransaction, so it is not reused while the update may still be open.
    SupportSQLiteStatement statement = __preparedStmtOfDeleteHistoryByDate.acquire();
    statement.bindLong(1, dateCreated);
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      // If executeUpdateDelete throws, this line is skipped and endTransaction rolls the delete
      // back.
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteHistoryByDate.release(statement);
    }
  }
  
  @Override
  public LiveData<List<BwListEntry>> observeBlockListByType(int type)
  {
    // The query is acquired and bound once and then reused on every re-run, so call must not
    // release it.
    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WtpBWList WHERE Type = ?", 1);
    query.bindLong(1, type);
    // The table list tells the tracker that only changes to WtpBWList re-run the query. The false
    // flag means each run is not wrapped in a transaction.
    return db.getInvalidationTracker().createLiveData(new String[] { "WtpBWList" }, false, new Callable<List<BwListEntry>>()
    {
      @Override
      public void finalize() {
        query.release();
      }
      
      @Override
      public List<BwListEntry> call() throws Exception {
        // Each re-run opens a fresh cursor on the same bound query.
        Cursor cursor = DBUtil.query(UrlFilterDaoImpl.getDatabase(UrlFilterDaoImpl.this), query, false, null);
        try
        {
          int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
          int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "URL");
          int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Name");
          int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
          List<BwListEntry> result = new ArrayList<>(cursor.getCount());
          while (cursor.moveToNext())
          {
            String id;
            if (cursor.isNull(idIndex)) {
              id = null;
            } else {
              id = cursor.getString(idIndex);
            }
            String url;
            if (cursor.isNull(urlIndex)) {
              url = null;
            } else {
              url = cursor.getString(urlIndex);
            }
            String name;
            if (cursor.isNull(nameIndex)) {
              name = null;
            } else {
              name = cursor.getString(nameIndex);
            }
            result.add(new BwListEntry(id, url, name, cursor.getInt(typeIndex)));
          }
          return result;
        }
        finally
        {
          // Only the cursor is closed here; the query stays bound for the next invalidation.
          cursor.close();
        }
      }
    });
  }
  
  @Override
  public void deleteBwListById(String id)
  {
    db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = __preparedStmtOfDeleteBwListById.acquire();
    // A null id binds NULL, and _id = NULL matches no row, so nothing is deleted.
    if (id == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, id);
    }
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteBwListById.release(statement);
    }
  }
  
  @Override
  public void deleteBwListByType(int type)
  {
    db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = __preparedStmtOfDeleteBwListByType.acquire();
    // Removes every list row whose Type equals the given value; a type with no rows is a no-op.
    statement.bindLong(1, type);
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteBwListByType.release(statement);
    }
  }
  
  @Override
  public void updateBwListEntry(String id, String url, String name)
  {
    db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = __preparedStmtOfUpdateBwListEntry.acquire();
    // The three values fill the placeholders in the order URL, Name, _id, which differs from the
    // parameter order id, url, name.
    if (url == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, url);
    }
    if (name == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, name);
    }
    if (id == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, id);
    }
    // Same transaction pattern as the deletes: commit only after the update returns, with rollback
    // and statement release in finally.
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfUpdateBwListEntry.release(statement);
    }
  }
  
  @Override
  public void deleteAllBwList()
  {
    db.assertNotSuspendingTransaction();
    // There are no arguments to bind; the statement clears WtpBWList in one transaction.
    SupportSQLiteStatement statement = __preparedStmtOfDeleteAllBwList.acquire();
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteAllBwList.release(statement);
    }
  }
  
  @Override
  public LiveData<List<HistoryEntry>> observeHistory()
  {
    // The argument count is 0 because the filter values are fixed in the SQL text.
    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 0 OR Type = 2) ORDER BY DateCreated DESC", 0);
    // Any change to WtpHistory, including a Purged flag update, triggers a re-run and a new list.
    return db.getInvalidationTracker().createLiveData(new String[] { "WtpHistory" }, false, new Callable<List<HistoryEntry>>()
    {
      @Override
      public void finalize() {
        query.release();
      }
      
      @Override
      public List<HistoryEntry> call() throws Exception {
        Cursor cursor = DBUtil.query(UrlFilterDaoImpl.getDatabase(UrlFilterDaoImpl.this), query, false, null);
        try
        {
          int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
          int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "URL");
          int pkgNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PkgName");
          int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
          int categoryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Category");
          int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Level");
          int dateCreatedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateCreated");
          int purgedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Purged");
          List<HistoryEntry> result = new ArrayList<>(cursor.getCount());
          while (cursor.moveToNext())
          {
            String id;
            if (cursor.isNull(idIndex)) {
              id = null;
            } else {
              id = cursor.getString(idIndex);
            }
            String url;
            if (cursor.isNull(urlIndex)) {
              url = null;
            } else {
              url = cursor.getString(urlIndex);
            }
            String pkgName;
            if (cursor.isNull(pkgNameIndex)) {
              pkgName = null;
            } else {
              pkgName = cursor.getString(pkgNameIndex);
            }
            // Arguments follow the HistoryEntry constructor order: id, url, pkgName, type,
            // category, level, dateCreated, purged. DateCreated is the only column read as a long.
            result.add(new HistoryEntry(id, url, pkgName, cursor.getInt(typeIndex), cursor.getInt(categoryIndex), cursor.getInt(levelIndex), cursor.getLong(dateCreatedIndex), cursor.getInt(purgedIndex)));
          }
          return result;
        }
        finally
        {
          cursor.close();
        }
      }
    });
  }
  
  @Override
  public void insertCache(CacheEntry entry)
  {
    db.assertNotSuspendingTransaction();
    // The adapter acquires and releases its own statement; this wrapper only adds the transaction
    // so a failed insert is rolled back.
    db.beginTransaction();
    try
    {
      __insertionAdapterOfCacheEntry.insert(entry);
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
    }
  }
  
  @Override
  public void deleteCacheByUrl(String url)
  {
    db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = __preparedStmtOfDeleteCacheByUrl.acquire();
    // Matching is on the exact URL string; a null URL binds NULL, matches nothing and deletes
    // nothing.
    if (url == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, url);
    }
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteCacheByUrl.release(statement);
    }
  }
  
  @Override
  public List<CacheEntry> getCacheEntries()
  {
    // Reads the whole cache table without ORDER BY, so the row order is not fixed.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WtpCache", 0);
    db.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(db, query, false, null);
    try
    {
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
      int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "URL");
      int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
      int categoryIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Category");
      int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Level");
      int scoreIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Score");
      int wildcardLevelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "WildcardLevel");
      int ttlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TTL");
      int dateCreatedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DateCreated");
      List<CacheEntry> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext())
      {
        String id;
        if (cursor.isNull(idIndex)) {
          id = null;
        } else {
          id = cursor.getString(idIndex);
        }
        String url;
        if (cursor.isNull(urlIndex)) {
          url = null;
        } else {
          url = cursor.getString(urlIndex);
        }
        // Score and WildcardLevel are read as ints, and TTL and DateCreated as longs, following
        // the CacheEntry constructor order.
        result.add(new CacheEntry(id, url, cursor.getInt(typeIndex), cursor.getInt(categoryIndex), cursor.getInt(levelIndex), cursor.getInt(scoreIndex), cursor.getInt(wildcardLevelIndex), cursor.getLong(ttlIndex), cursor.getLong(dateCreatedIndex)));
      }
      return result;
    }
    finally
    {
      cursor.close();
      query.release();
    }
  }
  
  @Override
  public void insertHistory(HistoryEntry entry)
  {
    db.assertNotSuspendingTransaction();
    // Runs inside its own transaction; a row that collides with an existing key replaces it.
    db.beginTransaction();
    try
    {
      __insertionAdapterOfHistoryEntry.insert(entry);
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
    }
  }
  
  @Override
  public void deleteHistoryBeyondLimit(long keepRecords)
  {
    db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = __preparedStmtOfDeleteHistoryKeepRecent.acquire();
    // Example: with 150 rows and keepRecords 100, the 50 oldest are deleted. With 0, the subquery
    // is empty and every row goes. A negative value means no limit in SQLite, so nothing is
    // deleted. Rows that tie on DateCreated at the boundary are kept or dropped in no fixed order.
    statement.bindLong(1, keepRecords);
    db.beginTransaction();
    try
    {
      statement.executeUpdateDelete();
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
      __preparedStmtOfDeleteHistoryKeepRecent.release(statement);
    }
  }
  
  @Override
  public void insertBwListEntry(BwListEntry entry)
  {
    db.assertNotSuspendingTransaction();
    // Same pattern as insertCache and insertHistory: the insert and commit happen inside one
    // transaction, and endTransaction in finally rolls back on failure.
    db.beginTransaction();
    try
    {
      __insertionAdapterOfBwListEntry.insert(entry);
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
    }
  }
}
