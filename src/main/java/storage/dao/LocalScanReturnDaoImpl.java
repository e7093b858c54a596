/*
 * Room data access for the local_scan_returns table, which stores per-file scan outcomes and looks
 * them up by package and file identity. Rows are written through a prepared INSERT OR REPLACE
 * adapter inside a transaction. They are read with pooled query statements, and each cursor row is
 * mapped back into a LocalScanReturn. An update adapter is also built; it identifies a row by
 * package_name, version_code, file_size and last_modified. Every method asserts that no suspending
 * transaction is open on the calling thread before it touches the database.
 */
package storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.LocalScanReturn;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalScanReturnDaoImpl implements LocalScanReturnDao {
  // Shared by both adapters and both queries; every statement runs against it.
  public final RoomDatabase __db;

  // Prepared once and reused. For each insert, bind fills the eight placeholders in column order.
  public final EntityInsertionAdapter<LocalScanReturn> __insertionAdapterOfLocalScanReturn;

  public final EntityDeletionOrUpdateAdapter<LocalScanReturn> __updateAdapterOfLocalScanReturn;

  public LocalScanReturnDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalScanReturn = new EntityInsertionAdapter<LocalScanReturn>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a unique or primary key is deleted and the new
        // row written. Re-inserting a conflicting scan therefore overwrites the earlier result
        // instead of failing.
        return "INSERT OR REPLACE INTO `local_scan_returns` (`package_name`,`version_code`,`file_size`,`last_modified`,`is_malware`,`malware_name`,`pattern_version_code`,`scanned_time`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalScanReturn value) {
        // Null strings must go through bindNull. The nullable text columns are package_name,
        // malware_name and pattern_version_code, and each is checked this way.
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        stmt.bindLong(2, value.getVersionCode());
        stmt.bindLong(3, value.getFileSize());
        stmt.bindLong(4, value.getLastModified());
        // isMalware is stored as an integer, and the queries read it back with getInt.
        stmt.bindLong(5, value.isMalware());
        if (value.getMalwareName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMalwareName());
        }
        if (value.getPatternVersionCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPatternVersionCode());
        }
        stmt.bindLong(8, value.getScannedTime());
      }
    };
    this.__updateAdapterOfLocalScanReturn = new EntityDeletionOrUpdateAdapter<LocalScanReturn>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1–8 carry the new values and 9–12 locate the row. Both sets come from the
        // same object, so the key columns are rewritten to the values they already match. OR ABORT
        // backs out only this statement on a constraint conflict.
        return "UPDATE OR ABORT `local_scan_returns` SET `package_name` = ?,`version_code` = ?,`file_size` = ?,`last_modified` = ?,`is_malware` = ?,`malware_name` = ?,`pattern_version_code` = ?,`scanned_time` = ? WHERE `package_name` = ? AND `version_code` = ? AND `file_size` = ? AND `last_modified` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalScanReturn value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        stmt.bindLong(2, value.getVersionCode());
        stmt.bindLong(3, value.getFileSize());
        stmt.bindLong(4, value.getLastModified());
        stmt.bindLong(5, value.isMalware());
        if (value.getMalwareName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMalwareName());
        }
        if (value.getPatternVersionCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPatternVersionCode());
        }
        stmt.bindLong(8, value.getScannedTime());
        // These four bindings must follow the WHERE clause order: package_name, version_code,
        // file_size, last_modified.
        if (value.getPackageName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPackageName());
        }
        stmt.bindLong(10, value.getVersionCode());
        stmt.bindLong(11, value.getFileSize());
        stmt.bindLong(12, value.getLastModified());
      }
    };
  }

  @Override
  public void insert(LocalScanReturn localScanReturn) {
    // Room throws here when this is called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached. If
    // the adapter throws, the insert is rolled back and the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalScanReturn.insert(localScanReturn);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LocalScanReturn> queryByPackageAndFileInfo(String packageName, long fileSize,
      long lastModified) {
    // SQLite treats == as =. A null packageName is bound as NULL, and NULL equals nothing, so it
    // yields an empty list rather than rows with null names. version_code is not filtered, so rows
    // for several versions of the same file can come back.
    final String _sql = "SELECT * from local_scan_returns WHERE package_name == ? AND file_size == ? AND last_modified == ?";
    // The statement comes from Room's pool, sized for three arguments, and must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (packageName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, packageName);
    }
    int _argIndex = 2;
    _statement.bindLong(_argIndex, fileSize);
    _argIndex = 3;
    _statement.bindLong(_argIndex, lastModified);
    __db.assertNotSuspendingTransaction();
    // false tells DBUtil not to copy the cursor into memory, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name from SELECT *. Reordering table columns is harmless, but a
      // renamed column throws IllegalArgumentException here.
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfIsMalware = CursorUtil.getColumnIndexOrThrow(_cursor, "is_malware");
      final int _cursorIndexOfMalwareName = CursorUtil.getColumnIndexOrThrow(_cursor, "malware_name");
      final int _cursorIndexOfPatternVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern_version_code");
      final int _cursorIndexOfScannedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned_time");
      // Presized to the row count. When nothing matches, the method returns an empty list, never
      // null.
      final List<LocalScanReturn> _result = new ArrayList<LocalScanReturn>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalScanReturn _item;
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpVersionCode;
        // version_code is bound as a long but read back as an int.
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        final int _tmpIsMalware;
        _tmpIsMalware = _cursor.getInt(_cursorIndexOfIsMalware);
        final String _tmpMalwareName;
        if (_cursor.isNull(_cursorIndexOfMalwareName)) {
          _tmpMalwareName = null;
        } else {
          _tmpMalwareName = _cursor.getString(_cursorIndexOfMalwareName);
        }
        final String _tmpPatternVersionCode;
        if (_cursor.isNull(_cursorIndexOfPatternVersionCode)) {
          _tmpPatternVersionCode = null;
        } else {
          _tmpPatternVersionCode = _cursor.getString(_cursorIndexOfPatternVersionCode);
        }
        final long _tmpScannedTime;
        _tmpScannedTime = _cursor.getLong(_cursorIndexOfScannedTime);
        // The arguments follow the same column order as the insert statement.
        _item = new LocalScanReturn(_tmpPackageName,_tmpVersionCode,_tmpFileSize,_tmpLastModified,_tmpIsMalware,_tmpMalwareName,_tmpPatternVersionCode,_tmpScannedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both calls run even when mapping throws: the cursor closes and the statement goes back to
      // the pool, so no early return may skip this block.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalScanReturn> queryByPackageVersionAndFileInfo(String packageName, int versionCode,
      long fileSize, long lastModified) {
    // Same lookup plus version_code, so for the same package and file values its rows are always a
    // subset of those from queryByPackageAndFileInfo.
    final String _sql = "SELECT * from local_scan_returns WHERE package_name == ? AND version_code == ? AND file_size == ? AND last_modified == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    if (packageName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, packageName);
    }
    int _argIndex = 2;
    // The int versionCode widens to a long for binding. The binding order must follow the WHERE
    // clause.
    _statement.bindLong(_argIndex, versionCode);
    _argIndex = 3;
    _statement.bindLong(_argIndex, fileSize);
    _argIndex = 4;
    _statement.bindLong(_argIndex, lastModified);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfIsMalware = CursorUtil.getColumnIndexOrThrow(_cursor, "is_malware");
      final int _cursorIndexOfMalwareName = CursorUtil.getColumnIndexOrThrow(_cursor, "malware_name");
      final int _cursorIndexOfPatternVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern_version_code");
      final int _cursorIndexOfScannedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned_time");
      final List<LocalScanReturn> _result = new ArrayList<LocalScanReturn>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalScanReturn _item;
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        final int _tmpIsMalware;
        _tmpIsMalware = _cursor.getInt(_cursorIndexOfIsMalware);
        final String _tmpMalwareName;
        if (_cursor.isNull(_cursorIndexOfMalwareName)) {
          _tmpMalwareName = null;
        } else {
          _tmpMalwareName = _cursor.getString(_cursorIndexOfMalwareName);
        }
        final String _tmpPatternVersionCode;
        if (_cursor.isNull(_cursorIndexOfPatternVersionCode)) {
          _tmpPatternVersionCode = null;
        } else {
          _tmpPatternVersionCode = _cursor.getString(_cursorIndexOfPatternVersionCode);
        }
        final long _tmpScannedTime;
        _tmpScannedTime = _cursor.getLong(_cursorIndexOfScannedTime);
        _item = new LocalScanReturn(_tmpPackageName,_tmpVersionCode,_tmpFileSize,_tmpLastModified,_tmpIsMalware,_tmpMalwareName,_tmpPatternVersionCode,_tmpScannedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Same cleanup as the first query; each acquire must stay paired with a release.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column holds plain text or an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
