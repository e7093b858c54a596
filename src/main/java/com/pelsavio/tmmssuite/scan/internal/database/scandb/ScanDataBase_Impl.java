/*
 * Implements the ScanDataBase Room database over three tables: scan_history, privacy_approved_list
 * and mdm_approved_list. createOpenHelper wires a RoomOpenHelper delegate that creates, drops,
 * opens and validates those tables at schema version 85, and clearAllTables works through the
 * helper it returns. createInvalidationTracker registers the same three table names so that
 * observers hear about writes to them. Each DAO getter builds its implementation lazily with this
 * database as its owner, using a volatile field plus a synchronized re-check so that concurrent
 * callers share one instance.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb;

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

import com.pelsavio.tmmssuite.scan.internal.database.scandb.history.ScanHistoryDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.history.ScanHistoryDaoImpl;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.MdmApprovedListDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.MdmApprovedListDaoImpl;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.PrivacyApprovedDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.PrivacyApprovedListDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScanDataBase_Impl extends ScanDataBase {
  /**
   * These three cached DAO fields are volatile so that a thread taking a getter's unlocked fast
   * path and seeing a non-null value also sees the fully constructed DAO.
   */
  public volatile ScanHistoryDao scanHistoryDao;

  public volatile MdmApprovedListDao mdmApprovedListDao;

  public volatile PrivacyApprovedDao privacyApprovedDao;

  @Override
  public void clearAllTables() {
    // Room's assertion rejects this call on the main thread, because the deletes, the checkpoint
    // and VACUUM can block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, if any
      // DELETE throws, none of them is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `scan_history`");
      _db.execSQL("DELETE FROM `privacy_approved_list`");
      _db.execSQL("DELETE FROM `mdm_approved_list`");
      super.setTransactionSuccessful();
    } finally {
      // Because this runs in finally, the transaction is always closed; when a DELETE has thrown,
      // setTransactionSuccessful was skipped and the work rolls back.
      super.endTransaction();
      // A full WAL checkpoint copies the committed deletions into the main database file before
      // VACUUM, so the file can actually shrink. The cursor is closed at once because only the
      // side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when a transaction the caller
      // opened is still active after this one ends.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps stay empty. Only the three entity
    // tables are tracked, and their names must match the SQL used here, or writes to a table would
    // not notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "scan_history","privacy_approved_list","mdm_approved_list");
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room compares 85, the schema version, with the version stored in the file to choose between
    // creating the tables, migrating them or recreating them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(85) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column types and NOT NULL flags in these CREATE statements must match the TableInfo
        // expectations in onValidateSchema column for column, or opening the database fails
        // validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scan_history` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `FileLocate` TEXT, `ScanTime` INTEGER NOT NULL, `AppType` INTEGER NOT NULL, `ScanType` INTEGER NOT NULL, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `VirusName` TEXT, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, `BehaviorLeak` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `privacy_approved_list` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `VersionCode` INTEGER NOT NULL, `VersionName` TEXT, `FileLocate` TEXT, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `MarsBehaviorLeak` TEXT, `VirusName` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mdm_approved_list` (`_id` TEXT NOT NULL, `PackageName` TEXT NOT NULL, `CertHash` TEXT NOT NULL, `VersionCode` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        // room_master_table holds a single row with id 42 whose identity hash Room checks on open.
        // The hash written here is the same as the first string passed after the delegate, which
        // lets Room detect a file built from a different schema at the same version.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7eb86a709dec043c08e0e0be9a39a131')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped and room_master_table is left in place; each
        // registered callback is then told that a destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `scan_history`");
        _db.execSQL("DROP TABLE IF EXISTS `privacy_approved_list`");
        _db.execSQL("DROP TABLE IF EXISTS `mdm_approved_list`");
        // The null check is needed because no callback list may have been set when the database
        // was built.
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
        // The open database is stored for the base class and the invalidation tracker is set up on
        // it before user callbacks run, so callbacks that read or observe data already work
        // against a tracked connection.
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
        // Any FTS sync triggers are removed before migrations alter tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected columns of scan_history are built here and compared with what
        // TableInfo.read finds in the file. The capacity of 14 equals the column count. The
        // integer after the NOT NULL flag is the column's primary-key position, which is 1 only
        // for _id.
        final HashMap<String, TableInfo.Column> _columnsScanHistory = new HashMap<String, TableInfo.Column>(14);
        _columnsScanHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("FileLocate", new TableInfo.Column("FileLocate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("ScanTime", new TableInfo.Column("ScanTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("AppType", new TableInfo.Column("AppType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("ScanType", new TableInfo.Column("ScanType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("VirusName", new TableInfo.Column("VirusName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("Purged", new TableInfo.Column("Purged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanHistory.put("BehaviorLeak", new TableInfo.Column("BehaviorLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanHistory = new TableInfo("scan_history", _columnsScanHistory, _foreignKeysScanHistory, _indicesScanHistory);
        final TableInfo _existingScanHistory = TableInfo.read(_db, "scan_history");
        // The first table that mismatches ends validation; the message prints the expected and
        // found schema side by side so a faulty migration can be traced. Tables are checked in
        // this order: scan_history, privacy_approved_list, then mdm_approved_list.
        if (! _infoScanHistory.equals(_existingScanHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "scan_history(com.pelsavio.tmmssuite.scan.data.entity.ScanHistoryEntry).\n"
                  + " Expected:\n" + _infoScanHistory + "\n"
                  + " Found:\n" + _existingScanHistory);
        }
        // privacy_approved_list gets the same check with 13 columns; VersionCode, the two level
        // columns and Type are NOT NULL integers, while every text column except _id may be null.
        final HashMap<String, TableInfo.Column> _columnsPrivacyApprovedList = new HashMap<String, TableInfo.Column>(13);
        _columnsPrivacyApprovedList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("VersionCode", new TableInfo.Column("VersionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("VersionName", new TableInfo.Column("VersionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("FileLocate", new TableInfo.Column("FileLocate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("MarsBehaviorLeak", new TableInfo.Column("MarsBehaviorLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyApprovedList.put("VirusName", new TableInfo.Column("VirusName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivacyApprovedList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivacyApprovedList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrivacyApprovedList = new TableInfo("privacy_approved_list", _columnsPrivacyApprovedList, _foreignKeysPrivacyApprovedList, _indicesPrivacyApprovedList);
        final TableInfo _existingPrivacyApprovedList = TableInfo.read(_db, "privacy_approved_list");
        if (! _infoPrivacyApprovedList.equals(_existingPrivacyApprovedList)) {
          return new RoomOpenHelper.ValidationResult(false, "privacy_approved_list(com.pelsavio.tmmssuite.scan.data.entity.ScanTrustEntry).\n"
                  + " Expected:\n" + _infoPrivacyApprovedList + "\n"
                  + " Found:\n" + _existingPrivacyApprovedList);
        }
        // mdm_approved_list is stricter: all four columns are NOT NULL, matching its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsMdmApprovedList = new HashMap<String, TableInfo.Column>(4);
        _columnsMdmApprovedList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMdmApprovedList.put("PackageName", new TableInfo.Column("PackageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMdmApprovedList.put("CertHash", new TableInfo.Column("CertHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMdmApprovedList.put("VersionCode", new TableInfo.Column("VersionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMdmApprovedList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMdmApprovedList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMdmApprovedList = new TableInfo("mdm_approved_list", _columnsMdmApprovedList, _foreignKeysMdmApprovedList, _indicesMdmApprovedList);
        final TableInfo _existingMdmApprovedList = TableInfo.read(_db, "mdm_approved_list");
        if (! _infoMdmApprovedList.equals(_existingMdmApprovedList)) {
          return new RoomOpenHelper.ValidationResult(false, "mdm_approved_list(com.pelsavio.tmmssuite.scan.data.entity.MdmTrustEntry).\n"
                  + " Expected:\n" + _infoMdmApprovedList + "\n"
                  + " Found:\n" + _existingMdmApprovedList);
        }
        // This is reached only when all three tables match their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7eb86a709dec043c08e0e0be9a39a131", "57a3b023d92702d7e3216cd31924b414");
    // The SQLite helper takes the configured database name and the Room callback above; the
    // factory in the configuration decides which concrete helper is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so the supplied spec map is ignored and an empty list is returned.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty, so the builder does not have to register any AutoMigrationSpec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO interface is mapped to the converter classes its implementation reports, so Room
    // can confirm at build time that the required type converters were supplied. The privacy DAO
    // reports them through getRequiredConverters and the other two through getDependencies.
    _typeConvertersMap.put(ScanHistoryDao.class, ScanHistoryDaoImpl.getDependencies());
    _typeConvertersMap.put(PrivacyApprovedDao.class, PrivacyApprovedListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MdmApprovedListDao.class, MdmApprovedListDaoImpl.getDependencies());
    return _typeConvertersMap;
  }

  /**
   * getMdmApprovedDao returns the MDM approved list DAO and getTrustDao the privacy approved DAO,
   * as ScanDataBase declares them.
   */
  @Override
  public MdmApprovedListDao getMdmApprovedDao() {
    // The fast path reads the volatile field without locking; on null, the synchronized block
    // re-checks it so that racing threads construct only one MdmApprovedListDaoImpl and all of
    // them return it.
    if (mdmApprovedListDao != null) {
      return mdmApprovedListDao;
    } else {
      synchronized(this) {
        if(mdmApprovedListDao == null) {
          mdmApprovedListDao = new MdmApprovedListDaoImpl(this);
        }
        return mdmApprovedListDao;
      }
    }
  }

  @Override
  public ScanHistoryDao getScanHistoryDao() {
    // This uses the same double-checked lazy creation, locking on this database object, for the
    // scan history DAO.
    if (scanHistoryDao != null) {
      return scanHistoryDao;
    } else {
      synchronized(this) {
        if(scanHistoryDao == null) {
          scanHistoryDao = new ScanHistoryDaoImpl(this);
        }
        return scanHistoryDao;
      }
    }
  }

  @Override
  public PrivacyApprovedDao getTrustDao() {
    // This uses the same double-checked lazy creation for the privacy approved DAO, so every
    // caller of getTrustDao shares one PrivacyApprovedListDaoImpl.
    if (privacyApprovedDao != null) {
      return privacyApprovedDao;
    } else {
      synchronized(this) {
        if(privacyApprovedDao == null) {
          privacyApprovedDao = new PrivacyApprovedListDaoImpl(this);
        }
        return privacyApprovedDao;
      }
    }
  }
}
