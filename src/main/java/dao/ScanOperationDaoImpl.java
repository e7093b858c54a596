/*
 * Stores ScanOperationEntry rows in a Room database and exposes them as LiveData, newest first.
 * Inserts replace any row with the same _id, and deleteOlderThan trims rows whose timestamp is
 * below a cutoff; each write runs in its own transaction on a reused statement. getAll does not
 * query at once: it returns LiveData whose callable runs the same pooled query again every time
 * the ScanOperationEntry table changes while the LiveData is observed, and each run builds a fresh
 * list of entries.
 */
package dao;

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

public final class ScanOperationDaoImpl implements ScanOperationDao {
  /**
   * Database used for the writes, the queries and the invalidation tracking that getAll relies on.
   */
  public final RoomDatabase __db;

  /**
   * Binds the five columns of an entry; the INSERT OR REPLACE SQL means a row with the same _id is
   * overwritten.
   */
  public final EntityInsertionAdapter<ScanOperationEntry> __insertionAdapterOfScanOperationEntry;

  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Reusable statement behind deleteOlderThan; it is acquired per call and released in that call's
   * finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteOlder;

  public ScanOperationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScanOperationEntry = new EntityInsertionAdapter<ScanOperationEntry>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here must match the indexes 1 to 5 used in bind below.
        return "INSERT OR REPLACE INTO `ScanOperationEntry` (`_id`,`timestamp`,`status`,`type`,`data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScanOperationEntry value) {
        // id and data may be null and bind NULL; timestamp, status and type are primitives and are
        // always bound as numbers.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getTimestamp());
        stmt.bindLong(3, value.getStatus());
        stmt.bindLong(4, value.getType());
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ScanOperationEntry WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ScanOperationEntry WHERE timestamp < ?";
        return _query;
      }
    };
  }

  /**
   * Empty because no column needs a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final ScanOperationEntry event) {
    // Blocking write: it fails fast inside a suspending transaction, and the finally block rolls
    // back if insert throws before setTransactionSuccessful.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScanOperationEntry.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOlderThan(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    // The statement is released only after endTransaction, so it is not reused by another caller
    // mid-transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlder.acquire();
    int _argIndex = 1;
    // The comparison is strict: with a cutoff of 1000, a row stamped 999 is deleted and a row
    // stamped 1000 is kept.
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlder.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ScanOperationEntry>> getAll() {
    // DESC puts the newest timestamp first in every list the LiveData emits.
    final String _sql = "SELECT * FROM ScanOperationEntry ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array tells the invalidation tracker to re-run the callable whenever
    // ScanOperationEntry changes; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ScanOperationEntry"}, false, new Callable<List<ScanOperationEntry>>() {
      @Override
      public List<ScanOperationEntry> call() throws Exception {
        // Runs on each re-query with the same pooled statement, so it must not release it; only
        // the cursor is closed per run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          // Each run builds a new list sized from the row count, so observers never see an earlier
          // list change.
          final List<ScanOperationEntry> _result = new ArrayList<ScanOperationEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScanOperationEntry _item;
            final String _tmpId;
            // Only the nullable String columns are checked for NULL; the numeric columns are read
            // straight into primitives.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpData;
            if (_cursor.isNull(_cursorIndexOfData)) {
              _tmpData = null;
            } else {
              _tmpData = _cursor.getString(_cursorIndexOfData);
            }
            _item = new ScanOperationEntry(_tmpId,_tmpTimestamp,_tmpStatus,_tmpType,_tmpData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The shared query is released only when this callable is garbage-collected, because it
        // has to stay valid for every re-query the LiveData triggers.
        _statement.release();
      }
    });
  }
}
