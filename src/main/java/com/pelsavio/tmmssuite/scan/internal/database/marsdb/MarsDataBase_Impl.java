/*
 * Supplies the concrete Room wiring behind MarsDataBase: the open helper that creates, drops,
 * migrates and validates the three mars tables, the invalidation tracker over them, table
 * clearing, and a lazily created PrivacyDao. Room calls createOpenHelper and
 * createInvalidationTracker while it builds the database. The delegate's callbacks then run as
 * SQLite opens the file: createAllTables on a new file, the migration hooks followed by
 * onValidateSchema on an upgrade, and onOpen last. The tables here and those in
 * MarsDataBase.createTables share names and columns, and the validation step checks that they
 * agree.
 */
package com.pelsavio.tmmssuite.scan.internal.database.marsdb;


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

import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.PrivacyDao;
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.MarsRecordDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MarsDataBase_Impl extends MarsDataBase {
  /**
   * Volatile, so a DAO published by one thread in getPrivacyDao is seen fully built by threads
   * that read it outside the lock.
   */
  public volatile PrivacyDao privacyDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room compares the version 104 given here with the version stored in the file to choose
    // between creating the tables, migrating them or falling back to destructive recreation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(104) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run without error on a file where some of the tables already
        // exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mars_record` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `FilePath` TEXT, `IsInstalled` INTEGER NOT NULL, `MarsResultCode` INTEGER NOT NULL, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `VirusName` TEXT, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mars_billing_app` (`_id` TEXT NOT NULL, `PackageName` TEXT, `isBilling` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mars_unknown_app` (`_id` TEXT NOT NULL, `PackageName` TEXT, `isUnkown` INTEGER NOT NULL, `isEverTrust` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        // room_master_table stores the identity hash. On later opens Room compares the stored hash
        // with the first hash passed to RoomOpenHelper below and fails on a mismatch, so the value
        // inserted here and that argument must stay equal.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49c74efbfd90c83baad3ba9e1237e3fa')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive fallback, before createAllTables; the registered callbacks are then
        // told that the old rows are gone.
        _db.execSQL("DROP TABLE IF EXISTS `mars_record`");
        _db.execSQL("DROP TABLE IF EXISTS `mars_billing_app`");
        _db.execSQL("DROP TABLE IF EXISTS `mars_unknown_app`");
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
        // mDatabase is assigned and the invalidation tracker is set up before any user callback
        // runs, so a callback that queries through this database finds it ready.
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
        // Removes any FTS sync triggers before the manual migrations in MarsDataBase run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each expected column gives its name, SQL type, NOT NULL flag, primary-key position (1
        // for _id, 0 for the others) and default value. The capacity of 11 matches the column
        // count of mars_record.
        final HashMap<String, TableInfo.Column> _columnsMarsRecord = new HashMap<String, TableInfo.Column>(11);
        _columnsMarsRecord.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("FilePath", new TableInfo.Column("FilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("IsInstalled", new TableInfo.Column("IsInstalled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("MarsResultCode", new TableInfo.Column("MarsResultCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("VirusName", new TableInfo.Column("VirusName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsRecord.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarsRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarsRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarsRecord = new TableInfo("mars_record", _columnsMarsRecord, _foreignKeysMarsRecord, _indicesMarsRecord);
        // TableInfo.read loads the live table's columns, foreign keys and indices; equals fails on
        // any difference, such as a changed NOT NULL flag or a missing column.
        final TableInfo _existingMarsRecord = TableInfo.read(_db, "mars_record");
        // On a mismatch the method returns at once with the expected and found descriptions, so
        // later tables go unchecked and Room treats the open as a failed migration.
        if (!_infoMarsRecord.equals(_existingMarsRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "mars_record(com.pelsavio.tmmssuite.scan.data.entity.PrivacyEntry).\n"
                  + " Expected:\n" + _infoMarsRecord + "\n"
                  + " Found:\n" + _existingMarsRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsMarsBillingApp = new HashMap<String, TableInfo.Column>(3);
        _columnsMarsBillingApp.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsBillingApp.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsBillingApp.put("isBilling", new TableInfo.Column("isBilling", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarsBillingApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarsBillingApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarsBillingApp = new TableInfo("mars_billing_app", _columnsMarsBillingApp, _foreignKeysMarsBillingApp, _indicesMarsBillingApp);
        final TableInfo _existingMarsBillingApp = TableInfo.read(_db, "mars_billing_app");
        if (!_infoMarsBillingApp.equals(_existingMarsBillingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "mars_billing_app(com.pelsavio.tmmssuite.scan.data.entity.BillingAppEntry).\n"
                  + " Expected:\n" + _infoMarsBillingApp + "\n"
                  + " Found:\n" + _existingMarsBillingApp);
        }
        final HashMap<String, TableInfo.Column> _columnsMarsUnknownApp = new HashMap<String, TableInfo.Column>(4);
        _columnsMarsUnknownApp.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsUnknownApp.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsUnknownApp.put("isUnkown", new TableInfo.Column("isUnkown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarsUnknownApp.put("isEverTrust", new TableInfo.Column("isEverTrust", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarsUnknownApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarsUnknownApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarsUnknownApp = new TableInfo("mars_unknown_app", _columnsMarsUnknownApp, _foreignKeysMarsUnknownApp, _indicesMarsUnknownApp);
        final TableInfo _existingMarsUnknownApp = TableInfo.read(_db, "mars_unknown_app");
        if (!_infoMarsUnknownApp.equals(_existingMarsUnknownApp)) {
          return new RoomOpenHelper.ValidationResult(false, "mars_unknown_app(com.pelsavio.tmmssuite.scan.data.entity.UnknownAppEntry).\n"
                  + " Expected:\n" + _infoMarsUnknownApp + "\n"
                  + " Found:\n" + _existingMarsUnknownApp);
        }
        // Reached only when all three tables match their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "49c74efbfd90c83baad3ba9e1237e3fa", "8a41269ceb0faadc4f9e7095e05d17fe");
    // The file name and the open-helper factory come from the builder configuration, which is
    // marsresult.db as set in MarsDataBase.getInstance.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified of writes to these three tables; the empty maps mean there are no
    // shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mars_record","mars_billing_app","mars_unknown_app");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mars_record`");
      _db.execSQL("DELETE FROM `mars_billing_app`");
      _db.execSQL("DELETE FROM `mars_unknown_app`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the logged changes into the main
      // file before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations; every upgrade path comes from the manual migrations in
    // MarsDataBase or from the destructive fallback.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PrivacyDao.class, MarsRecordDao.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PrivacyDao getPrivacyDao() {
    // Double-checked locking: the first check avoids the lock once the DAO exists, and the second
    // check, inside the lock, stops two threads that both saw null from each creating a
    // MarsRecordDao.
    if (privacyDao != null) {
      return privacyDao;
    } else {
      synchronized(this) {
        if(privacyDao == null) {
          privacyDao = new MarsRecordDao(this);
        }
        return privacyDao;
      }
    }
  }
}
