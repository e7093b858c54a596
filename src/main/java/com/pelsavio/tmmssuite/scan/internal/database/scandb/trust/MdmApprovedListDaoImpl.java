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
import app.db.MdmTrustEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for mdm_approved_list (scanlog.db), written in the style of Room 2.6.1's generated code.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MdmApprovedListDaoImpl implements MdmApprovedListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MdmTrustEntry> __insertionAdapterOfMdmTrustEntry;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public MdmApprovedListDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMdmTrustEntry = new EntityInsertionAdapter<MdmTrustEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `mdm_approved_list` (`_id`,`PackageName`,`CertHash`,`VersionCode`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, @NonNull final MdmTrustEntry entity) {
        stmt.bindString(1, entity.getEntryId());
        stmt.bindString(2, entity.getPackageName());
        stmt.bindString(3, entity.getCertHash());
        stmt.bindLong(4, entity.getVersionCode());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM mdm_approved_list";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE from mdm_approved_list where PackageName = ? and CertHash = ? and VersionCode = ?";
        return _query;
      }
    };
  }

  @Override
  public List<MdmTrustEntry> getAll() {
    final String _sql = "SELECT * from mdm_approved_list ORDER BY PackageName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfCertHash = CursorUtil.getColumnIndexOrThrow(_cursor, "CertHash");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final List<MdmTrustEntry> _result = new ArrayList<MdmTrustEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MdmTrustEntry _item;
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpCertHash;
        _tmpCertHash = _cursor.getString(_cursorIndexOfCertHash);
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        _item = new MdmTrustEntry(_tmpEntryId,_tmpPackageName,_tmpCertHash,_tmpVersionCode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MdmTrustEntry>> observeAll() {
    final String _sql = "SELECT * from mdm_approved_list ORDER BY PackageName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"mdm_approved_list"}, false, new Callable<List<MdmTrustEntry>>() {
      @Override
      @Nullable
      public List<MdmTrustEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
          final int _cursorIndexOfCertHash = CursorUtil.getColumnIndexOrThrow(_cursor, "CertHash");
          final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
          final List<MdmTrustEntry> _result = new ArrayList<MdmTrustEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MdmTrustEntry _item;
            final String _tmpEntryId;
            _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCertHash;
            _tmpCertHash = _cursor.getString(_cursorIndexOfCertHash);
            final int _tmpVersionCode;
            _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
            _item = new MdmTrustEntry(_tmpEntryId,_tmpPackageName,_tmpCertHash,_tmpVersionCode);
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
  public MdmTrustEntry getByKey(final String pkgName, final String certHash, final int verCode) {
    final String _sql = "SELECT * from mdm_approved_list where PackageName = ? and CertHash = ? and VersionCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pkgName);
    _argIndex = 2;
    _statement.bindString(_argIndex, certHash);
    _argIndex = 3;
    _statement.bindLong(_argIndex, verCode);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "PackageName");
      final int _cursorIndexOfCertHash = CursorUtil.getColumnIndexOrThrow(_cursor, "CertHash");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VersionCode");
      final MdmTrustEntry _result;
      if (_cursor.moveToFirst()) {
        final String _tmpEntryId;
        _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpCertHash;
        _tmpCertHash = _cursor.getString(_cursorIndexOfCertHash);
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        _result = new MdmTrustEntry(_tmpEntryId,_tmpPackageName,_tmpCertHash,_tmpVersionCode);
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
  public void deleteByKey(final String pkgName, final String certHash, final int verCode) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, pkgName);
    _argIndex = 2;
    _stmt.bindString(_argIndex, certHash);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, verCode);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByKey.release(_stmt);
    }
  }

  @Override
  public void insert(final MdmTrustEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMdmTrustEntry.insert(entry);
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
