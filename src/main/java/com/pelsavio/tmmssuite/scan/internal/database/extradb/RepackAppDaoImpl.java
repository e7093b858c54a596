/*
 * Persists RepackEntry records in the repackApps table and reads them back through Room. The
 * constructor builds one insertion adapter and three delete statements bound to the same
 * RoomDatabase, and every method later reuses them instead of compiling SQL again. Each write
 * method checks for a suspending-transaction context, opens its own transaction, marks it
 * successful only after the statement runs and ends it in a finally block. The two read methods
 * bind their arguments to a pooled query, find each column by name, copy each row's values into a
 * new RepackEntry and then close the cursor and return the query to the pool.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.db.RepackEntry;

public final class RepackAppDaoImpl implements RepackAppDao {
  /**
   * Every statement and transaction in this DAO goes through this database, and the adapter and
   * shared statements are tied to it when they are built.
   */
  public final RoomDatabase __db;

  /**
   * Compiles the INSERT once and reuses it for each insert call, with bind filling the
   * placeholders from one entity at a time.
   */
  public final EntityInsertionAdapter<RepackEntry> __insertionAdapterOfRepackEntry;

  /**
   * These delete statements are created once and shared; each delete method acquires one, binds
   * it, executes it and releases it, so a statement is not rebuilt on every call.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByPkgName;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByFilePath;

  public RepackAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRepackEntry = new EntityInsertionAdapter<RepackEntry>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts on a primary key or unique constraint get deleted
        // and rewritten instead of failing the insert. There are sixteen columns and sixteen
        // placeholders, and their order must match the indices used in bind below.
        return "INSERT OR REPLACE INTO `repackApps` (`file_path`,`pkg_name`,`app_name`,`app_file_type`,`ori_sha1`,`ori_label`,`ori_url`,`ori_website`,`ori_pkg_name`,`ori_category`,`is_original`,`mars_result_code`,`mars_privacy_risk_level`,`mars_leak_bitmap`,`mars_timestamp`,`mars_behavior_bitmap`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders are 1-based and positional: index 1 is file_path, 10 is ori_category and 16
      // is mars_behavior_bitmap. Nullable strings become SQL NULL, and primitive values always go
      // through bindLong. If a column is added or reordered in the INSERT text, these indices must
      // be renumbered to match.
      @Override
      public void bind(SupportSQLiteStatement stmt, RepackEntry value) {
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
        // An int getter needs no null check; the value is widened to long for binding.
        stmt.bindLong(4, value.getAppFileType());
        if (value.getOriginalSHA1() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOriginalSHA1());
        }
        if (value.getOriginalLabel() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOriginalLabel());
        }
        if (value.getOriginalUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getOriginalUrl());
        }
        if (value.getOriginalWebsite() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOriginalWebsite());
        }
        if (value.getOriginalPkgName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getOriginalPkgName());
        }
        stmt.bindLong(10, value.getOriginalCategory());
        // The int is stored as a plain integer with no boolean conversion, so whatever number the
        // entity holds is what the column keeps.
        stmt.bindLong(11, value.isOriginal());
        stmt.bindLong(12, value.getMarsResultCode());
        stmt.bindLong(13, value.getMarsPrivacyRiskLevel());
        if (value.getMarsLeakBitmap() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMarsLeakBitmap());
        }
        // Stored as a full 64-bit value, and getAll and getByPkgName read it back with getLong, so
        // no precision is lost.
        stmt.bindLong(15, value.getMarsTimestamp());
        if (value.getMarsBehaviorBitmap() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMarsBehaviorBitmap());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no placeholder, nothing needs binding before this runs.
        final String _query = "DELETE FROM repackApps";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPkgName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The argument is bound at index 1 in deleteByPkgName just before the statement executes.
        final String _query = "DELETE FROM repackApps where pkg_name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFilePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM repackApps where file_path = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(RepackEntry entry) {
    // Room throws here if the caller is inside a suspending transaction's context, instead of
    // letting this blocking call run there.
    __db.assertNotSuspendingTransaction();
    // The insert runs inside its own transaction. If the adapter throws, setTransactionSuccessful
    // is skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRepackEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in the finally block
    // after it ends, so it goes back for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row. The affected-row count is returned by the call but discarded.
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
    // A null name is bound as SQL NULL, and because "pkg_name = NULL" is never true in SQL, a null
    // argument deletes nothing.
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
  public void deleteByFilePath(String filePath) {
    __db.assertNotSuspendingTransaction();
    // Works like deleteByPkgName but matches on file_path, including the rule that a null argument
    // matches no row.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFilePath.acquire();
    int _argIndex = 1;
    if (filePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filePath);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFilePath.release(_stmt);
    }
  }

  @Override
  public List<RepackEntry> getAll() {
    // Rows come back sorted by app_name ascending, and in SQLite's ordering a NULL app_name sorts
    // before every string.
    final String _sql = "SELECT * from repackApps ORDER BY app_name ASC";
    // Takes a query from Room's pool with no arguments; it must be released in the finally block
    // so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is found by name once, before the loop, so the column order of SELECT *
      // does not matter. A missing column throws immediately instead of returning wrong data.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_name");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfAppFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "app_file_type");
      final int _cursorIndexOfOriginalSha1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_sha1");
      final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_label");
      final int _cursorIndexOfOriginalUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_url");
      final int _cursorIndexOfOriginalWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_website");
      final int _cursorIndexOfOriginalPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_pkg_name");
      final int _cursorIndexOfOriginalCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_category");
      final int _cursorIndexOfIsOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original");
      final int _cursorIndexOfMarsResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_result_code");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_privacy_risk_level");
      final int _cursorIndexOfMarsLeakBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_leak_bitmap");
      final int _cursorIndexOfMarsTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_timestamp");
      final int _cursorIndexOfMarsBehaviorBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_behavior_bitmap");
      // The list is presized to the cursor's row count, so an empty table gives an empty list
      // rather than null.
      final List<RepackEntry> _result = new ArrayList<RepackEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RepackEntry _item;
        final String _tmpFilePath;
        // Every nullable text column is null-checked first, so SQL NULL becomes a Java null.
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
        // Numeric columns are read with no null check and go straight into primitives.
        _tmpAppFileType = _cursor.getInt(_cursorIndexOfAppFileType);
        final String _tmpOriginalSha1;
        if (_cursor.isNull(_cursorIndexOfOriginalSha1)) {
          _tmpOriginalSha1 = null;
        } else {
          _tmpOriginalSha1 = _cursor.getString(_cursorIndexOfOriginalSha1);
        }
        final String _tmpOriginalLabel;
        if (_cursor.isNull(_cursorIndexOfOriginalLabel)) {
          _tmpOriginalLabel = null;
        } else {
          _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
        }
        final String _tmpOriginalUrl;
        if (_cursor.isNull(_cursorIndexOfOriginalUrl)) {
          _tmpOriginalUrl = null;
        } else {
          _tmpOriginalUrl = _cursor.getString(_cursorIndexOfOriginalUrl);
        }
        final String _tmpOriginalWebsite;
        if (_cursor.isNull(_cursorIndexOfOriginalWebsite)) {
          _tmpOriginalWebsite = null;
        } else {
          _tmpOriginalWebsite = _cursor.getString(_cursorIndexOfOriginalWebsite);
        }
        final String _tmpOriginalPkgName;
        if (_cursor.isNull(_cursorIndexOfOriginalPkgName)) {
          _tmpOriginalPkgName = null;
        } else {
          _tmpOriginalPkgName = _cursor.getString(_cursorIndexOfOriginalPkgName);
        }
        final int _tmpOriginalCategory;
        _tmpOriginalCategory = _cursor.getInt(_cursorIndexOfOriginalCategory);
        final int _tmpIsOriginal;
        _tmpIsOriginal = _cursor.getInt(_cursorIndexOfIsOriginal);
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
        // These arguments must be in the same order as the RepackEntry constructor's parameters,
        // which here follows the INSERT column list.
        _item = new RepackEntry(_tmpFilePath,_tmpPkgName,_tmpAppName,_tmpAppFileType,_tmpOriginalSha1,_tmpOriginalLabel,_tmpOriginalUrl,_tmpOriginalWebsite,_tmpOriginalPkgName,_tmpOriginalCategory,_tmpIsOriginal,_tmpMarsResultCode,_tmpMarsPrivacyRiskLevel,_tmpMarsLeakBitmap,_tmpMarsTimestamp,_tmpMarsBehaviorBitmap);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if building an entry throws
      // partway through the loop.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RepackEntry getByPkgName(String pkgName) {
    // There is no ORDER BY, so if several rows share a pkg_name, which one comes first is not
    // defined.
    final String _sql = "SELECT * from repackApps where pkg_name = ?";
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
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_name");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfAppFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "app_file_type");
      final int _cursorIndexOfOriginalSha1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_sha1");
      final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_label");
      final int _cursorIndexOfOriginalUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_url");
      final int _cursorIndexOfOriginalWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_website");
      final int _cursorIndexOfOriginalPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_pkg_name");
      final int _cursorIndexOfOriginalCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "ori_category");
      final int _cursorIndexOfIsOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "is_original");
      final int _cursorIndexOfMarsResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_result_code");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_privacy_risk_level");
      final int _cursorIndexOfMarsLeakBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_leak_bitmap");
      final int _cursorIndexOfMarsTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_timestamp");
      final int _cursorIndexOfMarsBehaviorBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "mars_behavior_bitmap");
      final RepackEntry _result;
      // Only the first matching row is mapped and any others are ignored. With no match the method
      // returns null, and a null pkgName always gives null because "= NULL" matches nothing.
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
        final String _tmpOriginalSha1;
        if (_cursor.isNull(_cursorIndexOfOriginalSha1)) {
          _tmpOriginalSha1 = null;
        } else {
          _tmpOriginalSha1 = _cursor.getString(_cursorIndexOfOriginalSha1);
        }
        final String _tmpOriginalLabel;
        if (_cursor.isNull(_cursorIndexOfOriginalLabel)) {
          _tmpOriginalLabel = null;
        } else {
          _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
        }
        final String _tmpOriginalUrl;
        if (_cursor.isNull(_cursorIndexOfOriginalUrl)) {
          _tmpOriginalUrl = null;
        } else {
          _tmpOriginalUrl = _cursor.getString(_cursorIndexOfOriginalUrl);
        }
        final String _tmpOriginalWebsite;
        if (_cursor.isNull(_cursorIndexOfOriginalWebsite)) {
          _tmpOriginalWebsite = null;
        } else {
          _tmpOriginalWebsite = _cursor.getString(_cursorIndexOfOriginalWebsite);
        }
        final String _tmpOriginalPkgName;
        if (_cursor.isNull(_cursorIndexOfOriginalPkgName)) {
          _tmpOriginalPkgName = null;
        } else {
          _tmpOriginalPkgName = _cursor.getString(_cursorIndexOfOriginalPkgName);
        }
        final int _tmpOriginalCategory;
        _tmpOriginalCategory = _cursor.getInt(_cursorIndexOfOriginalCategory);
        final int _tmpIsOriginal;
        _tmpIsOriginal = _cursor.getInt(_cursorIndexOfIsOriginal);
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
        _result = new RepackEntry(_tmpFilePath,_tmpPkgName,_tmpAppName,_tmpAppFileType,_tmpOriginalSha1,_tmpOriginalLabel,_tmpOriginalUrl,_tmpOriginalWebsite,_tmpOriginalPkgName,_tmpOriginalCategory,_tmpIsOriginal,_tmpMarsResultCode,_tmpMarsPrivacyRiskLevel,_tmpMarsLeakBitmap,_tmpMarsTimestamp,_tmpMarsBehaviorBitmap);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Every column maps to a Java string or primitive, so no type converters are needed and the list
   * is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
