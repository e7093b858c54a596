/*
 * Stores and reads NetApiEntry rows in a Room database through the NetApiDao interface. The
 * constructor defines the SQL for one insert and two delete statements, and the write methods
 * reuse those objects instead of building new SQL on each call. Each write runs in its own
 * transaction that commits only when the statement finishes without throwing. getAll reads every
 * row synchronously on the calling thread and copies each one into a new NetApiEntry.
 */
package dao;

import android.database.Cursor;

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

public final class NetApiDaoImpl implements NetApiDao {
  /**
   * Database that every statement here runs against and whose transactions wrap each write.
   */
  public final RoomDatabase __db;

  /**
   * Binds one entry into the insert statement; because the SQL is INSERT OR REPLACE, inserting an
   * entry whose _id already exists replaces the old row instead of failing.
   */
  public final EntityInsertionAdapter<NetApiEntry> __insertionAdapterOfNetApiEntry;

  /**
   * Reusable delete statement; each use acquires it and releases it in a finally block so the next
   * call can bind new arguments to it.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only defines the SQL and binding rules; no statement runs until insert, deleteById, deleteAll
   * or getAll is called.
   */
  public NetApiDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNetApiEntry = new EntityInsertionAdapter<NetApiEntry>(__db) {
      @Override
      public String createQuery() {
        // The six placeholders are bound by position in bind below, so this column order and the
        // indexes 1 to 6 must change together.
        return "INSERT OR REPLACE INTO `NetApiEntry` (`_id`,`timestamp`,`api`,`method`,`type`,`data`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetApiEntry value) {
        // Nullable string fields bind SQL NULL, while timestamp, method and type are primitives
        // and are always bound as numbers.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getTimestamp());
        if (value.getApi() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getApi());
        }
        // The int method and type values are widened to long, since SQLite binds all integers as
        // 64-bit.
        stmt.bindLong(4, value.getMethod());
        stmt.bindLong(5, value.getType());
        if (value.getData() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getData());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NetApiEntry WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NetApiEntry";
        return _query;
      }
    };
  }

  /**
   * Empty because every column is a string or a number, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final NetApiEntry event) {
    // Fails fast when called from inside a suspending (coroutine) transaction, where this blocking
    // call could not share that transaction.
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached, so
    // an exception from insert rolls the row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNetApiEntry.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and released after endTransaction, so it is
    // never handed to another caller while still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and in SQL "_id = NULL" matches no row, so deleteById(null) deletes
    // nothing.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows that executeUpdateDelete returns is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes no arguments, so the acquired statement is executed as is and removes every row in the
    // table.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<NetApiEntry> getAll() {
    final String _sql = "SELECT * FROM NetApiEntry";
    // Acquires a pooled query with zero bind arguments; it is released in the finally block once
    // the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs outside any transaction on the caller's thread and returns the cursor directly, without
    // copying it first.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so the order of columns that SELECT *
      // returns does not matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfApi = CursorUtil.getColumnIndexOrThrow(_cursor, "api");
      final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // Sized from the row count so the list does not have to grow while rows are added.
      final List<NetApiEntry> _result = new ArrayList<NetApiEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NetApiEntry _item;
        final String _tmpId;
        // Only _id, api and data are checked for NULL because they map to nullable Strings; the
        // numeric columns are read straight into primitives.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpApi;
        if (_cursor.isNull(_cursorIndexOfApi)) {
          _tmpApi = null;
        } else {
          _tmpApi = _cursor.getString(_cursorIndexOfApi);
        }
        final int _tmpMethod;
        _tmpMethod = _cursor.getInt(_cursorIndexOfMethod);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item = new NetApiEntry(_tmpId,_tmpTimestamp,_tmpApi,_tmpMethod,_tmpType,_tmpData);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
