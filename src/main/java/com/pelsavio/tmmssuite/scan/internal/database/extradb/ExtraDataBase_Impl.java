/*
 * Implements a Room database over two tables, repackApps and vulApps, each keyed by file_path.
 * createOpenHelper installs a RoomOpenHelper delegate at schema version 3. That delegate creates
 * the tables, drops them on destructive migration, and checks the on-disk schema against the
 * expected columns before use. onOpen then hands the open database to the base class and starts
 * invalidation tracking for both tables. The two DAOs are built lazily, at most once per instance,
 * and share this database. clearAllTables empties both tables in one transaction, then checkpoints
 * the write-ahead log and vacuums.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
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

public final class ExtraDataBase_Impl extends ExtraDataBase {
  /**
   * Null until repackAppDao first runs. It is volatile so the double-checked locking there
   * publishes a fully built DAO to other threads.
   */
  public volatile RepackAppDao _repackDao;

  public volatile VulAppDao _vulDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 3 is compared by RoomOpenHelper with the file's stored version to choose create,
    // migrate or open. The two hash strings passed after the delegate are checked against the row
    // stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each column's type, NOT NULL flag and key must match onValidateSchema exactly. Changing
        // one side alone makes every later open fail validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `repackApps` (`file_path` TEXT NOT NULL, `pkg_name` TEXT, `app_name` TEXT, `app_file_type` INTEGER NOT NULL, `ori_sha1` TEXT NOT NULL, `ori_label` TEXT NOT NULL, `ori_url` TEXT NOT NULL, `ori_website` TEXT NOT NULL, `ori_pkg_name` TEXT NOT NULL, `ori_category` INTEGER NOT NULL, `is_original` INTEGER NOT NULL, `mars_result_code` INTEGER NOT NULL, `mars_privacy_risk_level` INTEGER NOT NULL, `mars_leak_bitmap` TEXT, `mars_timestamp` INTEGER NOT NULL, `mars_behavior_bitmap` TEXT, PRIMARY KEY(`file_path`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vulApps` (`file_path` TEXT NOT NULL, `pkg_name` TEXT NOT NULL, `app_name` TEXT NOT NULL, `app_file_type` INTEGER NOT NULL, `risk` INTEGER NOT NULL, `bitmap` TEXT NOT NULL, `high_list` TEXT NOT NULL, `medium_list` TEXT NOT NULL, `low_list` TEXT NOT NULL, `mars_result_code` INTEGER NOT NULL, `mars_privacy_risk_level` INTEGER NOT NULL, `mars_leak_bitmap` TEXT, `mars_timestamp` INTEGER NOT NULL, `mars_behavior_bitmap` TEXT, PRIMARY KEY(`file_path`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 stores the identity hash. Its value must equal the first hash string passed to
        // RoomOpenHelper below, or an existing file is treated as a different schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ede77a94907d00473bd9b28eec8a4d24')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table is kept. Registered callbacks
        // are then told about the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `repackApps`");
        _db.execSQL("DROP TABLE IF EXISTS `vulApps`");
        // mCallbacks is null when no callbacks were registered, so each loop over it is guarded.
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
        // mDatabase must be set before the tracker is initialised, because the tracker runs its
        // setup on this connection.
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
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes the name, SQL type, NOT NULL flag, position in the primary key (1 for
        // file_path, 0 for the rest), a null default and its origin. The capacity 16 is the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsRepackApps = new HashMap<String, TableInfo.Column>(16);
        _columnsRepackApps.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("pkg_name", new TableInfo.Column("pkg_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("app_name", new TableInfo.Column("app_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("app_file_type", new TableInfo.Column("app_file_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_sha1", new TableInfo.Column("ori_sha1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_label", new TableInfo.Column("ori_label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_url", new TableInfo.Column("ori_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_website", new TableInfo.Column("ori_website", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_pkg_name", new TableInfo.Column("ori_pkg_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("ori_category", new TableInfo.Column("ori_category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("is_original", new TableInfo.Column("is_original", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("mars_result_code", new TableInfo.Column("mars_result_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("mars_privacy_risk_level", new TableInfo.Column("mars_privacy_risk_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("mars_leak_bitmap", new TableInfo.Column("mars_leak_bitmap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("mars_timestamp", new TableInfo.Column("mars_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRepackApps.put("mars_behavior_bitmap", new TableInfo.Column("mars_behavior_bitmap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRepackApps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRepackApps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRepackApps = new TableInfo("repackApps", _columnsRepackApps, _foreignKeysRepackApps, _indicesRepackApps);
        // TableInfo.read reads the live table's columns, foreign keys and indices. equals compares
        // all three against the expected set.
        final TableInfo _existingRepackApps = TableInfo.read(_db, "repackApps");
        // A mismatch returns a failed result carrying Expected and Found text, which
        // RoomOpenHelper reports as an error on open. For example, a file whose pkg_name column is
        // NOT NULL differs from the expected nullable column and fails here.
        if (!_infoRepackApps.equals(_existingRepackApps)) {
          return new RoomOpenHelper.ValidationResult(false, "repackApps(com.pelsavio.tmmssuite.scan.data.entity.RepackEntry).\n"
                  + " Expected:\n" + _infoRepackApps + "\n"
                  + " Found:\n" + _existingRepackApps);
        }
        // Unlike repackApps, pkg_name and app_name are NOT NULL in vulApps, and it has 14 columns.
        final HashMap<String, TableInfo.Column> _columnsVulApps = new HashMap<String, TableInfo.Column>(14);
        _columnsVulApps.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("pkg_name", new TableInfo.Column("pkg_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("app_name", new TableInfo.Column("app_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("app_file_type", new TableInfo.Column("app_file_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("risk", new TableInfo.Column("risk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("bitmap", new TableInfo.Column("bitmap", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("high_list", new TableInfo.Column("high_list", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("medium_list", new TableInfo.Column("medium_list", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("low_list", new TableInfo.Column("low_list", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("mars_result_code", new TableInfo.Column("mars_result_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("mars_privacy_risk_level", new TableInfo.Column("mars_privacy_risk_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("mars_leak_bitmap", new TableInfo.Column("mars_leak_bitmap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("mars_timestamp", new TableInfo.Column("mars_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVulApps.put("mars_behavior_bitmap", new TableInfo.Column("mars_behavior_bitmap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVulApps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVulApps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVulApps = new TableInfo("vulApps", _columnsVulApps, _foreignKeysVulApps, _indicesVulApps);
        final TableInfo _existingVulApps = TableInfo.read(_db, "vulApps");
        // vulApps is checked only after repackApps has passed, so the message names the first
        // mismatching table.
        if (!_infoVulApps.equals(_existingVulApps)) {
          return new RoomOpenHelper.ValidationResult(false, "vulApps(com.pelsavio.tmmssuite.scan.data.entity.VulEntry).\n"
                  + " Expected:\n" + _infoVulApps + "\n"
                  + " Found:\n" + _existingVulApps);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ede77a94907d00473bd9b28eec8a4d24", "29e05d22cef359c7798070c8557fdcd2");
    // The helper takes the context, database name and open callback from Room's configuration. The
    // callback methods run when the helper first opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables or views, so the tracker
    // watches only the two named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "repackApps","vulApps");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries are allowed in its
    // configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `repackApps`");
      _db.execSQL("DELETE FROM `vulApps`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so the transaction always closes. If a DELETE threw,
      // setTransactionSuccessful was skipped and the deletes roll back.
      super.endTransaction();
      // The checkpoint writes the write-ahead log back into the main file. VACUUM runs only when
      // no transaction is still open, because SQLite refuses VACUUM inside one, for example when
      // the caller had started an outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RepackAppDao repackAppDao() {
    // The fast path reads the volatile field without locking. The synchronized block checks again
    // because another thread may have created the DAO meanwhile.
    if (_repackDao != null) {
      return _repackDao;
    } else {
      synchronized(this) {
        if(_repackDao == null) {
          _repackDao = new RepackAppDaoImpl(this);
        }
        return _repackDao;
      }
    }
  }

  @Override
  public VulAppDao vulAppDao() {
    // Same double-checked pattern as repackAppDao, guarding _vulDao.
    if (_vulDao != null) {
      return _vulDao;
    } else {
      synchronized(this) {
        if(_vulDao == null) {
          _vulDao = new VulAppDaoImpl(this);
        }
        return _vulDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations exist, so Room gets an empty list.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration needs a spec.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the converters its implementation declares, so Room can check
    // that the required converters were supplied.
    _typeConvertersMap.put(RepackAppDao.class, RepackAppDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VulAppDao.class, VulAppDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
