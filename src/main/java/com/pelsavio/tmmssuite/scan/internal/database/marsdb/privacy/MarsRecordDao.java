package com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.db.PrivacyEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for mars_record (marsresult.db), written in the style of Room 2.6.1's generated code.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MarsRecordDao implements PrivacyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PrivacyEntry> __insertionAdapterOfPrivacyEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFilePath;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPkgName;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MarsRecordDao(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivacyEntry = new EntityInsertionAdapter<PrivacyEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `mars_record` (`_id`,`PackageName`,`AppName`,`FilePath`,`IsInstalled`,`MarsResultCode`,`MarsLeak`,`MarsPrivacyRiskLevel`,`VirusName`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PrivacyEntry entity) {
        stmt.bindString(1, entity.getId());
        if (entity.getPkgName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getPkgName());
        }
        if (entity.getAppName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getAppName());
        }
        if (entity.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getFilePath());
        }
        stmt.bindLong(5, entity.getInstallType());
        stmt.bindLong(6, entity.getResultCode());
        if (entity.getMarsLeak() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getMarsLeak());
        }
        stmt.bindLong(8, entity.getPrivacyRiskLevel());
        if (entity.getVirusName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getVirusName());
        }
        if (entity.getNewAddLeak() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getNewAddLeak());
        }
        stmt.bindLong(11, entity.getNewAddPrivacyLevel());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mars_record where _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFilePath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mars_record where FilePath = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPkgName = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mars_record where PackageName = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mars_record";
        return _query;
      }
    };
  }

  @Override
  public PrivacyEntry getByPkgName(final String pkgName) {
    final String _sql = "SELECT * FROM mars_record where PackageName = ?";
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
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FilePath");
      final int _cursorIndexOfInstallType = CursorUtil.getColumnIndexOrThrow(_cursor, "IsInstalled");
      final int _cursorIndexOfResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsResultCode");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final int _cursorIndexOfNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final PrivacyEntry _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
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
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpInstallType;
        _tmpInstallType = _cursor.getInt(_cursorIndexOfInstallType);
        final int _tmpResultCode;
        _tmpResultCode = _cursor.getInt(_cursorIndexOfResultCode);
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpPrivacyRiskLevel;
        _tmpPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfPrivacyRiskLevel);
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        final String _tmpNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfNewAddLeak)) {
          _tmpNewAddLeak = null;
        } else {
          _tmpNewAddLeak = _cursor.getString(_cursorIndexOfNewAddLeak);
        }
        final int _tmpNewAddPrivacyLevel;
        _tmpNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfNewAddPrivacyLevel);
        _result = new PrivacyEntry(_tmpId,_tmpPkgName,_tmpAppName,_tmpFilePath,_tmpInstallType,_tmpResultCode,_tmpMarsLeak,_tmpPrivacyRiskLevel,_tmpVirusName,_tmpNewAddLeak,_tmpNewAddPrivacyLevel);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PrivacyEntry getByFilePath(final String filePath) {
    final String _sql = "SELECT * FROM mars_record where FilePath = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, filePath);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FilePath");
      final int _cursorIndexOfInstallType = CursorUtil.getColumnIndexOrThrow(_cursor, "IsInstalled");
      final int _cursorIndexOfResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsResultCode");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final int _cursorIndexOfNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final PrivacyEntry _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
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
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpInstallType;
        _tmpInstallType = _cursor.getInt(_cursorIndexOfInstallType);
        final int _tmpResultCode;
        _tmpResultCode = _cursor.getInt(_cursorIndexOfResultCode);
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpPrivacyRiskLevel;
        _tmpPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfPrivacyRiskLevel);
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        final String _tmpNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfNewAddLeak)) {
          _tmpNewAddLeak = null;
        } else {
          _tmpNewAddLeak = _cursor.getString(_cursorIndexOfNewAddLeak);
        }
        final int _tmpNewAddPrivacyLevel;
        _tmpNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfNewAddPrivacyLevel);
        _result = new PrivacyEntry(_tmpId,_tmpPkgName,_tmpAppName,_tmpFilePath,_tmpInstallType,_tmpResultCode,_tmpMarsLeak,_tmpPrivacyRiskLevel,_tmpVirusName,_tmpNewAddLeak,_tmpNewAddPrivacyLevel);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PrivacyEntry> getAll() {
    final String _sql = "SELECT * from mars_record ORDER BY PackageName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FilePath");
      final int _cursorIndexOfInstallType = CursorUtil.getColumnIndexOrThrow(_cursor, "IsInstalled");
      final int _cursorIndexOfResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsResultCode");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final int _cursorIndexOfNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final List<PrivacyEntry> _result = new ArrayList<PrivacyEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrivacyEntry _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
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
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpInstallType;
        _tmpInstallType = _cursor.getInt(_cursorIndexOfInstallType);
        final int _tmpResultCode;
        _tmpResultCode = _cursor.getInt(_cursorIndexOfResultCode);
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpPrivacyRiskLevel;
        _tmpPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfPrivacyRiskLevel);
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        final String _tmpNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfNewAddLeak)) {
          _tmpNewAddLeak = null;
        } else {
          _tmpNewAddLeak = _cursor.getString(_cursorIndexOfNewAddLeak);
        }
        final int _tmpNewAddPrivacyLevel;
        _tmpNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfNewAddPrivacyLevel);
        _item = new PrivacyEntry(_tmpId,_tmpPkgName,_tmpAppName,_tmpFilePath,_tmpInstallType,_tmpResultCode,_tmpMarsLeak,_tmpPrivacyRiskLevel,_tmpVirusName,_tmpNewAddLeak,_tmpNewAddPrivacyLevel);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PrivacyEntry>> getByRiskLevel(final int privacyLevel) {
    final String _sql = "SELECT * from mars_record where MarsPrivacyRiskLevel >= ? ORDER BY PackageName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, privacyLevel);
    return __db.getInvalidationTracker().createLiveData(new String[] {"mars_record"}, false, new Callable<List<PrivacyEntry>>() {
      @Override
      @Nullable
      public List<PrivacyEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FilePath");
          final int _cursorIndexOfInstallType = CursorUtil.getColumnIndexOrThrow(_cursor, "IsInstalled");
          final int _cursorIndexOfResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsResultCode");
          final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
          final int _cursorIndexOfPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
          final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
          final int _cursorIndexOfNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
          final int _cursorIndexOfNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
          final List<PrivacyEntry> _result = new ArrayList<PrivacyEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrivacyEntry _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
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
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final int _tmpInstallType;
            _tmpInstallType = _cursor.getInt(_cursorIndexOfInstallType);
            final int _tmpResultCode;
            _tmpResultCode = _cursor.getInt(_cursorIndexOfResultCode);
            final String _tmpMarsLeak;
            if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
              _tmpMarsLeak = null;
            } else {
              _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
            }
            final int _tmpPrivacyRiskLevel;
            _tmpPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfPrivacyRiskLevel);
            final String _tmpVirusName;
            if (_cursor.isNull(_cursorIndexOfVirusName)) {
              _tmpVirusName = null;
            } else {
              _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
            }
            final String _tmpNewAddLeak;
            if (_cursor.isNull(_cursorIndexOfNewAddLeak)) {
              _tmpNewAddLeak = null;
            } else {
              _tmpNewAddLeak = _cursor.getString(_cursorIndexOfNewAddLeak);
            }
            final int _tmpNewAddPrivacyLevel;
            _tmpNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfNewAddPrivacyLevel);
            _item = new PrivacyEntry(_tmpId,_tmpPkgName,_tmpAppName,_tmpFilePath,_tmpInstallType,_tmpResultCode,_tmpMarsLeak,_tmpPrivacyRiskLevel,_tmpVirusName,_tmpNewAddLeak,_tmpNewAddPrivacyLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteByFilePath(final String filePath) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFilePath.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, filePath);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByFilePath.release(_stmt);
    }
  }

  @Override
  public void deleteByPkgName(final String pkgName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPkgName.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, pkgName);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByPkgName.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final PrivacyEntry privacyEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivacyEntry.insert(privacyEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(_id) FROM mars_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
