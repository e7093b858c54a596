/*
 * Room database implementation backing two cache tables. mars_sdk_task_key maps a file identity
 * (name, version code, size, modification time) to a task key, and local_scan_returns stores scan
 * verdicts keyed by package and the same identity fields. createOpenHelper wraps a RoomOpenHelper
 * delegate, which creates, drops and validates these tables at schema version 1, in the helper
 * produced by the configured factory. The two DAOs are built lazily, once per instance, and share
 * this database. clearAllTables empties both tables in one transaction, then checkpoints and
 * vacuums the file.
 */
package com.pelsavio.tmmssuite.scan.internal.cache;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import storage.dao.LocalScanReturnDao;
import storage.dao.LocalScanReturnDaoImpl;
import storage.dao.MarsTaskKeyDao;
import storage.dao.MarsTaskKeyDaoImpl;

public final class ScanCacheDB_Impl extends ScanCacheDB {
  /**
   * Volatile so that the unsynchronized first read in the getter sees a fully constructed DAO
   * published by another thread.
   */
  public volatile MarsTaskKeyDao _taskKeyDao;

  public volatile LocalScanReturnDao _localScanDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. The two hash strings passed after the delegate are checked against what
    // room_master_table stores, so opening fails if the schema changes without a version bump.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The four-column primary key means a change in size or modification time produces a new
        // row, not an update of the old one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mars_sdk_task_key` (`name` TEXT NOT NULL, `version_code` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `task_key` TEXT NOT NULL, PRIMARY KEY(`name`, `version_code`, `file_size`, `last_modified`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_scan_returns` (`package_name` TEXT NOT NULL, `version_code` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `is_malware` INTEGER NOT NULL, `malware_name` TEXT, `pattern_version_code` TEXT, `scanned_time` INTEGER NOT NULL, PRIMARY KEY(`package_name`, `version_code`, `file_size`, `last_modified`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash in row 42; it must equal the first hash passed to
        // RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'baa7310491576ea56df1273d0040630b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration; callbacks are told only after both tables are gone.
        _db.execSQL("DROP TABLE IF EXISTS `mars_sdk_task_key`");
        _db.execSQL("DROP TABLE IF EXISTS `local_scan_returns`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker initialized before user callbacks run, so
        // callbacks can already query through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops any FTS sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Primary-key positions 1 to 4 follow the key order in the CREATE statement, and 0 marks
        // non-key columns; any difference from the real table fails validation.
        final HashMap<String, TableInfo.Column> _columnsMarsSdkTaskKey = new HashMap<String, TableInfo.Column>(5);
        _columnsMarsSdkTaskKey.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsSdkTaskKey.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsSdkTaskKey.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsSdkTaskKey.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsSdkTaskKey.put("task_key", new TableInfo.Column("task_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarsSdkTaskKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarsSdkTaskKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarsSdkTaskKey = new TableInfo("mars_sdk_task_key", _columnsMarsSdkTaskKey, _foreignKeysMarsSdkTaskKey, _indicesMarsSdkTaskKey);
        final TableInfo _existingMarsSdkTaskKey = TableInfo.read(_db, "mars_sdk_task_key");
        // A mismatch returns a failure that shows the expected and found table, and Room then
        // refuses to open the database.
        if (! _infoMarsSdkTaskKey.equals(_existingMarsSdkTaskKey)) {
          return new RoomOpenHelper.ValidationResult(false, "mars_sdk_task_key(com.pelsavio.tmmssuite.scan.internal.cache.entity.MarsTaskKeyEntity).\n"
                  + " Expected:\n" + _infoMarsSdkTaskKey + "\n"
                  + " Found:\n" + _existingMarsSdkTaskKey);
        }
        final HashMap<String, TableInfo.Column> _columnsLocalScanReturns = new HashMap<String, TableInfo.Column>(8);
        _columnsLocalScanReturns.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("is_malware", new TableInfo.Column("is_malware", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // malware_name and pattern_version_code are the only nullable columns, matching their TEXT
        // columns without NOT NULL.
        _columnsLocalScanReturns.put("malware_name", new TableInfo.Column("malware_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("pattern_version_code", new TableInfo.Column("pattern_version_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalScanReturns.put("scanned_time", new TableInfo.Column("scanned_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalScanReturns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalScanReturns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalScanReturns = new TableInfo("local_scan_returns", _columnsLocalScanReturns, _foreignKeysLocalScanReturns, _indicesLocalScanReturns);
        final TableInfo _existingLocalScanReturns = TableInfo.read(_db, "local_scan_returns");
        if (! _infoLocalScanReturns.equals(_existingLocalScanReturns)) {
          return new RoomOpenHelper.ValidationResult(false, "local_scan_returns(com.pelsavio.tmmssuite.scan.internal.cache.entity.LocalScanRetEntity).\n"
                  + " Expected:\n" + _infoLocalScanReturns + "\n"
                  + " Found:\n" + _existingLocalScanReturns);
        }
        // Valid only when both tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "baa7310491576ea56df1273d0040630b", "4728bf673f26f537045414a36b069dc2");
    // The database file name comes from the configuration, and the callback above drives creation,
    // migration and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views, so the tracker watches only the two real tables and notifies
    // observers when they change.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mars_sdk_task_key","local_scan_returns");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since deleting and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are cleared or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mars_sdk_task_key`");
      _db.execSQL("DELETE FROM `local_scan_returns`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: a FULL checkpoint moves WAL contents into the main file.
      // VACUUM is skipped inside an outer transaction because SQLite rejects it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Type converters needed by each DAO, keyed by its interface.
    _typeConvertersMap.put(MarsTaskKeyDao.class, MarsTaskKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(LocalScanReturnDao.class, LocalScanReturnDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, matching the empty migration list below.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, so any schema upgrade must come from manual migrations in the configuration.
    List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public MarsTaskKeyDao getFileCacheDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock prevents two threads from each creating one.
    if (_taskKeyDao != null) {
      return _taskKeyDao;
    } else {
      synchronized(this) {
        if(_taskKeyDao == null) {
          _taskKeyDao = new MarsTaskKeyDaoImpl(this);
        }
        return _taskKeyDao;
      }
    }
  }

  @Override
  public LocalScanReturnDao getCacheDao() {
    // Same lazy pattern as getFileCacheDao, with its own field but the same lock on this instance.
    if (_localScanDao != null) {
      return _localScanDao;
    } else {
      synchronized(this) {
        if(_localScanDao == null) {
          _localScanDao = new LocalScanReturnDaoImpl(this);
        }
        return _localScanDao;
      }
    }
  }
}
