/*
 * Persists VulnerableAppEntry records in the vulApps table and looks them up by package name
 * through Room. The constructor prepares an insertion adapter and shared delete statements on one
 * RoomDatabase, and the write methods reuse them, each inside its own transaction that rolls back
 * if the statement throws. The single read method binds the package name to a pooled query,
 * resolves the fourteen columns by name and turns at most one row into an entry, returning null
 * when nothing matches.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import app.db.VulnerableAppEntry;

public final class VulAppDaoImpl implements VulAppDao {
  /**
   * Every statement and transaction in this DAO runs against this database.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<VulnerableAppEntry> __insertionAdapterOfVulnerableAppEntry;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByPkgName;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByFilePath;

  public VulAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVulnerableAppEntry = new EntityInsertionAdapter<VulnerableAppEntry>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a conflict on a primary key or unique constraint into an overwrite.
        // There are fourteen columns and fourteen placeholders, whose order must match the bind
        // indices below.
        return "INSERT OR REPLACE INTO `vulApps` (`file_path`,`pkg_name`,`app_name`,`app_file_type`,`risk`,`bitmap`,`high_list`,`medium_list`,`low_list`,`mars_result_code`,`mars_privacy_risk_level`,`mars_leak_bitmap`,`mars_timestamp`,`mars_behavior_bitmap`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Index 5 holds risk and indices 6 to 9 hold the bitmap and the high, medium and low lists.
      // Nullable strings bind as SQL NULL and numeric getters always bind through bindLong, so
      // these indices must change together with the column list.
      @Override
      public void bind(SupportSQLiteStatement stmt, VulnerableAppEntry value) {
        if (value.getFilePath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilePath());
        }
        if (value.getPkgName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPkgName());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAppName());
        }
        stmt.bindLong(4, value.getAppFileType());
        stmt.bindLong(5, value.getRisk());
        if (value.getBitmap() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBitmap());
        }
        if (value.getHighList() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHighList());
        }
        if (value.getMediumList() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMediumList());
        }
        if (value.getLowList() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLowList());
        }
        stmt.bindLong(10, value.getMarsResultCode());
        stmt.bindLong(11, value.getMarsPrivacyRiskLevel());
        if (value.getMarsLeakBitmap() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMarsLeakBitmap());
        }
        // Bound as a full long and read back with getLong, so the timestamp keeps all 64 bits.
        stmt.bindLong(13, value.getMarsTimestamp());
        if (value.getMarsBehaviorBitmap() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMarsBehaviorBitmap());
        }
      }
    };
    // Built once and shared; clear acquires the statement and releases it after each use.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vulApps";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPkgName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vulApps where pkg_name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFilePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vulApps where file_path = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(VulnerableAppEntry entry) {
    // Fails fast inside a suspending transaction's context. The finally block ends the transaction
    // either way, and the write only commits if setTransactionSuccessful was reached.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVulnerableAppEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after it ends in the finally block, so the
    // shared statement is freed even when the delete throws.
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
  public void deleteByPkgName(String pkgName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPkgName.acquire();
    int _argIndex = 1;
    // A null name binds as SQL NULL, which "pkg_name = NULL" never matches, so the call deletes no
    // rows.
    if (pkgName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pkgName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPkgName.release(_stmt);
    }
  }

  @Override
  public VulnerableAppEntry getByPkgName(String pkgName) {
    // There is no ORDER BY, so when several rows share a pkg_name, which one is returned is not
    // defined.
    final String _sql = "SELECT * FROM vulApps where pkg_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (pkgName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkgName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are found by name before any row is read, so SELECT * order does not
      // matter, and a missing column throws at once.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_name");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfAppFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "app_file_type");
      final int _cursorIndexOfRisk = CursorUtil.getColumnIndexOrThrow(_cursor, "risk");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final int _cursorIndexOfHighList = CursorUtil.getColumnIndexOrThrow(_cursor, "high_list");
      final int _cursorIndexOfMediumList = CursorUtil.getColumnIndexOrThrow(_cursor, "medium_list");
      final int _cursorIndexOfLowList = CursorUtil.getColumnIndexOrThrow(_cursor, "low_list");
      final int _cursorIndexOfMarsResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_result_code");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_privacy_risk_level");
      final int _cursorIndexOfMarsLeakBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_leak_bitmap");
      final int _cursorIndexOfMarsTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_timestamp");
      final int _cursorIndexOfMarsBehaviorBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_behavior_bitmap");
      final VulnerableAppEntry _result;
      // Only the first row is mapped. An empty result, including any null pkgName, returns null,
      // which callers must handle.
      if(_cursor.moveToFirst()) {
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final String _tmpPkgName;
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _tmpPkgName = null;
        } else {
          _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        final int _tmpAppFileType;
        _tmpAppFileType = _cursor.getInt(_cursorIndexOfAppFileType);
        final int _tmpRisk;
        // Numeric columns are read without null checks straight into primitives, while the text
        // columns around them are null-checked.
        _tmpRisk = _cursor.getInt(_cursorIndexOfRisk);
        final String _tmpBitmap;
        if (_cursor.isNull(_cursorIndexOfBitmap)) {
          _tmpBitmap = null;
        } else {
          _tmpBitmap = _cursor.getString(_cursorIndexOfBitmap);
        }
        final String _tmpHighList;
        if (_cursor.isNull(_cursorIndexOfHighList)) {
          _tmpHighList = null;
        } else {
          _tmpHighList = _cursor.getString(_cursorIndexOfHighList);
        }
        final String _tmpMediumList;
        if (_cursor.isNull(_cursorIndexOfMediumList)) {
          _tmpMediumList = null;
        } else {
          _tmpMediumList = _cursor.getString(_cursorIndexOfMediumList);
        }
        final String _tmpLowList;
        if (_cursor.isNull(_cursorIndexOfLowList)) {
          _tmpLowList = null;
        } else {
          _tmpLowList = _cursor.getString(_cursorIndexOfLowList);
        }
        final int _tmpMarsResultCode;
        _tmpMarsResultCode = _cursor.getInt(_cursorIndexOfMarsResultCode);
        final int _tmpMarsPrivacyRiskLevel;
        _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
        final String _tmpMarsLeakBitmap;
        if (_cursor.isNull(_cursorIndexOfMarsLeakBitmap)) {
          _tmpMarsLeakBitmap = null;
        } else {
          _tmpMarsLeakBitmap = _cursor.getString(_cursorIndexOfMarsLeakBitmap);
        }
        final long _tmpMarsTimestamp;
        _tmpMarsTimestamp = _cursor.getLong(_cursorIndexOfMarsTimestamp);
        final String _tmpMarsBehaviorBitmap;
        if (_cursor.isNull(_cursorIndexOfMarsBehaviorBitmap)) {
          _tmpMarsBehaviorBitmap = null;
        } else {
          _tmpMarsBehaviorBitmap = _cursor.getString(_cursorIndexOfMarsBehaviorBitmap);
        }
        // The argument order must match the VulnerableAppEntry constructor, which here follows the
        // INSERT column list.
        _result = new VulnerableAppEntry(_tmpFilePath,_tmpPkgName,_tmpAppName,_tmpAppFileType,_tmpRisk,_tmpBitmap,_tmpHighList,_tmpMediumList,_tmpLowList,_tmpMarsResultCode,_tmpMarsPrivacyRiskLevel,_tmpMarsLeakBitmap,_tmpMarsTimestamp,_tmpMarsBehaviorBitmap);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to Room's pool whether mapping succeeds or
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * All columns are plain strings or numbers, so no type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
