package com.pelsavio.tmmssuite.scan.internal.database.scandb.history;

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
import app.db.ScanHistoryEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for scan_history (scanlog.db), written in the style of Room 2.6.1's generated code.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScanHistoryDaoImpl implements ScanHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScanHistoryEntity> __insertionAdapterOfScanHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public ScanHistoryDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScanHistoryEntity = new EntityInsertionAdapter<ScanHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `scan_history` (`_id`,`PackageName`,`AppName`,`FileLocate`,`ScanTime`,`AppType`,`ScanType`,`MarsLeak`,`MarsPrivacyRiskLevel`,`VirusName`,`MarsNewAddLeak`,`MarsNewAddPrivacyLevel`,`Purged`,`BehaviorLeak`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final ScanHistoryEntity entity) {
        stmt.bindString(1, entity.getScanId());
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
        if (entity.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getFilePath());
        }
        stmt.bindLong(5, entity.getScanTime());
        stmt.bindLong(6, entity.getAppType());
        stmt.bindLong(7, entity.getScanType());
        if (entity.getMarsLeak() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getMarsLeak());
        }
        stmt.bindLong(9, entity.getMarsPrivacyRiskLevel());
        if (entity.getVirusName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getVirusName());
        }
        if (entity.getMarsNewAddLeak() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getMarsNewAddLeak());
        }
        stmt.bindLong(12, entity.getMarsNewAddPrivacyLevel());
        stmt.bindLong(13, entity.getPurged());
        if (entity.getBehaviorLeak() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getBehaviorLeak());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM scan_history";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM scan_history where ScanTime < ?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<ScanHistoryEntity>> queryHistory(final int privacyScanEnabled, final int protectLevel, final int removeType, final boolean valid) {
    final String _sql = "SELECT * from scan_history where ((? and MarsPrivacyRiskLevel >= ?) or VirusName <> '') and ScanType != ? and Purged = ? ORDER BY ScanTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, privacyScanEnabled);
    _argIndex = 2;
    _statement.bindLong(_argIndex, protectLevel);
    _argIndex = 3;
    _statement.bindLong(_argIndex, removeType);
    _argIndex = 4;
    final int _tmpValid = valid ? 1 : 0;
    _statement.bindLong(_argIndex, _tmpValid);
    return __db.getInvalidationTracker().createLiveData(new String[] {"scan_history"}, false, new Callable<List<ScanHistoryEntity>>() {
      @Override
      @Nullable
      public List<ScanHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfScanId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "AppName");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "FileLocate");
          final int _cursorIndexOfScanTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ScanTime");
          final int _cursorIndexOfAppType = CursorUtil.getColumnIndexOrThrow(_cursor, "AppType");
          final int _cursorIndexOfScanType = CursorUtil.getColumnIndexOrThrow(_cursor, "ScanType");
          final int _cursorIndexOfMarsLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsLeak");
          final int _cursorIndexOfMarsPrivacyRiskLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsPrivacyRiskLevel");
          final int _cursorIndexOfVirusName = CursorUtil.getColumnIndexOrThrow(_cursor, "VirusName");
          final int _cursorIndexOfMarsNewAddLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddLeak");
          final int _cursorIndexOfMarsNewAddPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "MarsNewAddPrivacyLevel");
          final int _cursorIndexOfPurged = CursorUtil.getColumnIndexOrThrow(_cursor, "Purged");
          final int _cursorIndexOfBehaviorLeak = CursorUtil.getColumnIndexOrThrow(_cursor, "BehaviorLeak");
          final List<ScanHistoryEntity> _result = new ArrayList<ScanHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScanHistoryEntity _item;
            final String _tmpScanId;
            _tmpScanId = _cursor.getString(_cursorIndexOfScanId);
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
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final long _tmpScanTime;
            _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
            final int _tmpAppType;
            _tmpAppType = _cursor.getInt(_cursorIndexOfAppType);
            final int _tmpScanType;
            _tmpScanType = _cursor.getInt(_cursorIndexOfScanType);
            final String _tmpMarsLeak;
            if (_cursor.isNull(_cursorIndexOfMarsLeak)) {
              _tmpMarsLeak = null;
            } else {
              _tmpMarsLeak = _cursor.getString(_cursorIndexOfMarsLeak);
            }
            final int _tmpMarsPrivacyRiskLevel;
            _tmpMarsPrivacyRiskLevel = _cursor.getInt(_cursorIndexOfMarsPrivacyRiskLevel);
            final String _tmpVirusName;
            if (_cursor.isNull(_cursorIndexOfVirusName)) {
              _tmpVirusName = null;
            } else {
              _tmpVirusName = _cursor.getString(_cursorIndexOfVirusName);
            }
            final String _tmpMarsNewAddLeak;
            if (_cursor.isNull(_cursorIndexOfMarsNewAddLeak)) {
              _tmpMarsNewAddLeak = null;
            } else {
              _tmpMarsNewAddLeak = _cursor.getString(_cursorIndexOfMarsNewAddLeak);
            }
            final int _tmpMarsNewAddPrivacyLevel;
            _tmpMarsNewAddPrivacyLevel = _cursor.getInt(_cursorIndexOfMarsNewAddPrivacyLevel);
            final int _tmpPurged;
            _tmpPurged = _cursor.getInt(_cursorIndexOfPurged);
            final String _tmpBehaviorLeak;
            if (_cursor.isNull(_cursorIndexOfBehaviorLeak)) {
              _tmpBehaviorLeak = null;
            } else {
              _tmpBehaviorLeak = _cursor.getString(_cursorIndexOfBehaviorLeak);
            }
            _item = new ScanHistoryEntity(_tmpScanId,_tmpPackageName,_tmpAppName,_tmpFilePath,_tmpScanTime,_tmpAppType,_tmpScanType,_tmpMarsLeak,_tmpMarsPrivacyRiskLevel,_tmpVirusName,_tmpMarsNewAddLeak,_tmpMarsNewAddPrivacyLevel,_tmpPurged,_tmpBehaviorLeak);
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
  public void deleteBefore(final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  @Override
  public void insert(final ScanHistoryEntity history) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScanHistoryEntity.insert(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
