/*
 * Room data access for the mars_sdk_task_key table, which stores task_key strings per named file,
 * identified by version code, size and modification time. Inserts go through a prepared INSERT OR
 * REPLACE adapter inside a transaction. The two queries return only the task_key column as
 * strings, one with a version_code filter and one without. An update adapter that identifies rows
 * by all four identity columns is built alongside.
 */
package storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.MarsTaskKey;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MarsTaskKeyDaoImpl implements MarsTaskKeyDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<MarsTaskKey> __insertionAdapterOfMarsTaskKey;

  public final EntityDeletionOrUpdateAdapter<MarsTaskKey> __updateAdapterOfMarsTaskKey;

  public MarsTaskKeyDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMarsTaskKey = new EntityInsertionAdapter<MarsTaskKey>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets a repeated insert with a conflicting key overwrite the stored task_key
        // instead of failing.
        return "INSERT OR REPLACE INTO `mars_sdk_task_key` (`name`,`version_code`,`file_size`,`last_modified`,`task_key`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MarsTaskKey value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getVersionCode());
        stmt.bindLong(3, value.getFileSize());
        stmt.bindLong(4, value.getLastModified());
        // task_key may be null. It is then bound as NULL and comes back as a null list entry.
        if (value.getTaskKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTaskKey());
        }
      }
    };
    this.__updateAdapterOfMarsTaskKey = new EntityDeletionOrUpdateAdapter<MarsTaskKey>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 6–9 repeat name, version_code, file_size and last_modified from the same
        // object to find the row, so only task_key can actually change.
        return "UPDATE OR ABORT `mars_sdk_task_key` SET `name` = ?,`version_code` = ?,`file_size` = ?,`last_modified` = ?,`task_key` = ? WHERE `name` = ? AND `version_code` = ? AND `file_size` = ? AND `last_modified` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MarsTaskKey value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getVersionCode());
        stmt.bindLong(3, value.getFileSize());
        stmt.bindLong(4, value.getLastModified());
        if (value.getTaskKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTaskKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        stmt.bindLong(7, value.getVersionCode());
        stmt.bindLong(8, value.getFileSize());
        stmt.bindLong(9, value.getLastModified());
      }
    };
  }

  @Override
  public void insert(MarsTaskKey marsTaskKey) {
    // The transaction commits only if setTransactionSuccessful runs. If the insert throws,
    // endTransaction in the finally block rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMarsTaskKey.insert(marsTaskKey);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> queryTaskKeys(String name, long fileSize, long lastModified, int versionCode) {
    // Parameters arrive as name, fileSize, lastModified, versionCode, which is the order of this
    // WHERE clause, not the table's column order. A null name matches nothing and yields an empty
    // list.
    final String _sql = "SELECT task_key FROM mars_sdk_task_key WHERE name == ? AND file_size == ? AND last_modified == ? AND version_code == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    int _argIndex = 2;
    _statement.bindLong(_argIndex, fileSize);
    _argIndex = 3;
    _statement.bindLong(_argIndex, lastModified);
    _argIndex = 4;
    _statement.bindLong(_argIndex, versionCode);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The query selects one column, so index 0 is task_key. Null values stay in the list as null
      // entries, and no match gives an empty list.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> queryTaskKeysByNameAndFileInfo(String name, long fileSize,
      long lastModified) {
    // Drops the version_code filter, so keys stored for every version of the same file come back
    // together, in no guaranteed order.
    final String _sql = "SELECT task_key FROM mars_sdk_task_key WHERE name == ? AND file_size == ? AND last_modified == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    int _argIndex = 2;
    _statement.bindLong(_argIndex, fileSize);
    _argIndex = 3;
    _statement.bindLong(_argIndex, lastModified);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No converters are needed; all columns hold text or integers.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
