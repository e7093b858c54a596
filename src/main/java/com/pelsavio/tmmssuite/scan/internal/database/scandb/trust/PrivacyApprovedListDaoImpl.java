package com.pelsavio.tmmssuite.scan.internal.database.scandb.trust;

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
import app.db.PrivacyApprovedEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for privacy_approved_list (scanlog.db), written in the style of Room 2.6.1's generated code.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PrivacyApprovedListDaoImpl implements PrivacyApprovedDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PrivacyApprovedEntity> __insertionAdapterOfPrivacyApprovedEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPackageAndType;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFilePath;

  public PrivacyApprovedListDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivacyApprovedEntity = new EntityInsertionAdapter<PrivacyApprovedEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `privacy_approved_list` (`_id`,`PackageName`,`AppName`,`VersionCode`,`VersionName`,`FileLocate`,`MarsLeak`,`MarsPrivacyRiskLevel`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`,`Type`,`MarsBehaviorLeak`,`VirusName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final PrivacyApprovedEntity entity) {
        stmt.bindString(1, entity.getEntryId());
        if (entity.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getPackageName());
        }
        if (entity.getAppName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getAppName());
        }
        stmt.bindLong(4, entity.getVersionCode());
        if (entity.getVersionName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getVersionName());
        }
        if (entity.getFilePath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getFilePath());
        }
        if (entity.getMarsLeak() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getMarsLeak());
        }
        stmt.bindLong(8, entity.getMarsPrivacyRiskLevel());
        if (entity.getMarsNewAddLeak() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getMarsNewAddLeak());
        }
        stmt.bindLong(10, entity.getMarsNewAddPrivacyLevel());
        stmt.bindLong(11, entity.getType());
        if (entity.getMarsBehaviorLeak() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getMarsBehaviorLeak());
        }
        if (entity.getVirusName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getVirusName());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM privacy_approved_list";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPackageAndType = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE from privacy_approved_list where PackageName = ? and Type = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByFilePath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE from privacy_approved_list where FileLocate = ?";
        return _query;
      }
    };
  }

  @Override
  public List<PrivacyApprovedEntity> getAll() {
    final String _sql = "SELECT * from privacy_approved_list ORDER BY AppName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfMarsBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsBehaviorLeak");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final List<PrivacyApprovedEntity> _result = new ArrayList<PrivacyApprovedEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrivacyApprovedEntity _item;
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpVersionName;
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _tmpVersionName = null;
        } else {
          _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpMarsPrivacyRiskLevel;
        _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
        final String _tmpMarsNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
          _tmpMarsNewAddLeak = null;
        } else {
          _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
        }
        final int _tmpMarsNewAddPrivacyLevel;
        _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpMarsBehaviorLeak;
        if (_cursor.isNull(_cursorIndexOfMarsBehaviorLeak)) {
          _tmpMarsBehaviorLeak = null;
        } else {
          _tmpMarsBehaviorLeak = _cursor.getString(_cursorIndexOfMarsBehaviorLeak);
        }
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        _item = new PrivacyApprovedEntity(_tmpEntryId,_tmpPackageName,_tmpAppName,_tmpVersionCode,_tmpVersionName,_tmpFilePath,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpType,_tmpMarsBehaviorLeak,_tmpVirusName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PrivacyApprovedEntity>> observeAll() {
    final String _sql = "SELECT * from privacy_approved_list ORDER BY AppName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"privacy_approved_list"}, false, new Callable<List<PrivacyApprovedEntity>>() {
      @Override
      @Nullable
      public List<PrivacyApprovedEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
          final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionName");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
          final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
          final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
          final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
          final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfMarsBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsBehaviorLeak");
          final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
          final List<PrivacyApprovedEntity> _result = new ArrayList<PrivacyApprovedEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrivacyApprovedEntity _item;
            final String _tmpEntryId;
            _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final String _tmpAppName;
            if (_cursor.isNull(_cursorIndexOfAppName)) {
              _tmpAppName = null;
            } else {
              _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            }
            final int _tmpVersionCode;
            _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
            final String _tmpVersionName;
            if (_cursor.isNull(_cursorIndexOfVersionName)) {
              _tmpVersionName = null;
            } else {
              _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final String _tmpMarsLeak;
            if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
              _tmpMarsLeak = null;
            } else {
              _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
            }
            final int _tmpMarsPrivacyRiskLevel;
            _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
            final String _tmpMarsNewAddLeak;
            if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
              _tmpMarsNewAddLeak = null;
            } else {
              _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
            }
            final int _tmpMarsNewAddPrivacyLevel;
            _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpMarsBehaviorLeak;
            if (_cursor.isNull(_cursorIndexOfMarsBehaviorLeak)) {
              _tmpMarsBehaviorLeak = null;
            } else {
              _tmpMarsBehaviorLeak = _cursor.getString(_cursorIndexOfMarsBehaviorLeak);
            }
            final String _tmpVirusName;
            if (_cursor.isNull(_cursorIndexOfVirusName)) {
              _tmpVirusName = null;
            } else {
              _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
            }
            _item = new PrivacyApprovedEntity(_tmpEntryId,_tmpPackageName,_tmpAppName,_tmpVersionCode,_tmpVersionName,_tmpFilePath,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpType,_tmpMarsBehaviorLeak,_tmpVirusName);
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
  public PrivacyApprovedEntity getByPackageVersionAndType(final String pkgName, final int versionCode, final int type) {
    final String _sql = "SELECT * from privacy_approved_list where PackageName = ? and VersionCode = ? and Type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (pkgName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkgName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionCode);
    _argIndex = 3;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfMarsBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsBehaviorLeak");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final PrivacyApprovedEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpVersionName;
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _tmpVersionName = null;
        } else {
          _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpMarsPrivacyRiskLevel;
        _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
        final String _tmpMarsNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
          _tmpMarsNewAddLeak = null;
        } else {
          _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
        }
        final int _tmpMarsNewAddPrivacyLevel;
        _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpMarsBehaviorLeak;
        if (_cursor.isNull(_cursorIndexOfMarsBehaviorLeak)) {
          _tmpMarsBehaviorLeak = null;
        } else {
          _tmpMarsBehaviorLeak = _cursor.getString(_cursorIndexOfMarsBehaviorLeak);
        }
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        _result = new PrivacyApprovedEntity(_tmpEntryId,_tmpPackageName,_tmpAppName,_tmpVersionCode,_tmpVersionName,_tmpFilePath,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpType,_tmpMarsBehaviorLeak,_tmpVirusName);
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
  public PrivacyApprovedEntity getByPackageAndType(final String pkgName, final int type) {
    final String _sql = "SELECT * from privacy_approved_list where PackageName = ? and Type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (pkgName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkgName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfMarsBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsBehaviorLeak");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final PrivacyApprovedEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpVersionName;
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _tmpVersionName = null;
        } else {
          _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpMarsPrivacyRiskLevel;
        _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
        final String _tmpMarsNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
          _tmpMarsNewAddLeak = null;
        } else {
          _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
        }
        final int _tmpMarsNewAddPrivacyLevel;
        _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpMarsBehaviorLeak;
        if (_cursor.isNull(_cursorIndexOfMarsBehaviorLeak)) {
          _tmpMarsBehaviorLeak = null;
        } else {
          _tmpMarsBehaviorLeak = _cursor.getString(_cursorIndexOfMarsBehaviorLeak);
        }
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        _result = new PrivacyApprovedEntity(_tmpEntryId,_tmpPackageName,_tmpAppName,_tmpVersionCode,_tmpVersionName,_tmpFilePath,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpType,_tmpMarsBehaviorLeak,_tmpVirusName);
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
  public PrivacyApprovedEntity getByFilePath(final String filePath) {
    final String _sql = "SELECT * from privacy_approved_list where FileLocate = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
      final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
      final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
      final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
      final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfMarsBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsBehaviorLeak");
      final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
      final PrivacyApprovedEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpAppName;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpAppName = null;
        } else {
          _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        }
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpVersionName;
        if (_cursor.isNull(_cursorIndexOfVersionName)) {
          _tmpVersionName = null;
        } else {
          _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final String _tmpMarsLeak;
        if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
          _tmpMarsLeak = null;
        } else {
          _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
        }
        final int _tmpMarsPrivacyRiskLevel;
        _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
        final String _tmpMarsNewAddLeak;
        if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
          _tmpMarsNewAddLeak = null;
        } else {
          _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
        }
        final int _tmpMarsNewAddPrivacyLevel;
        _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpMarsBehaviorLeak;
        if (_cursor.isNull(_cursorIndexOfMarsBehaviorLeak)) {
          _tmpMarsBehaviorLeak = null;
        } else {
          _tmpMarsBehaviorLeak = _cursor.getString(_cursorIndexOfMarsBehaviorLeak);
        }
        final String _tmpVirusName;
        if (_cursor.isNull(_cursorIndexOfVirusName)) {
          _tmpVirusName = null;
        } else {
          _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
        }
        _result = new PrivacyApprovedEntity(_tmpEntryId,_tmpPackageName,_tmpAppName,_tmpVersionCode,_tmpVersionName,_tmpFilePath,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpType,_tmpMarsBehaviorLeak,_tmpVirusName);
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
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void deleteByPackageAndType(final String pkgName, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPackageAndType.acquire();
    int _argIndex = 1;
    if (pkgName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, pkgName);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, type);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByPackageAndType.release(_stmt);
    }
  }

  @Override
  public void deleteByFilePath(final String filePath) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFilePath.acquire();
    int _argIndex = 1;
    if (filePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filePath);
    }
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
  public void insert(final PrivacyApprovedEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivacyApprovedEntity.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
