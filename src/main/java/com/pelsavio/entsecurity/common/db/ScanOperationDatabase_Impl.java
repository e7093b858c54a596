package com.pelsavio.entsecurity.common.db;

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

import dao.ScanOperationDao;
import dao.ScanOperationDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of a version 1 schema holding the single table ScanOperationEntry, written
 * in the style of NetApiDatabase_Impl. The identity hash is the MD5 of the table's CREATE
 * statement (no Room processor runs in this build).
 */
public final class ScanOperationDatabase_Impl extends ScanOperationDatabase {
    public volatile ScanOperationDao dao;

    @Override
    public void clearAllTables() {
        // assertNotMainThread throws when this is called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ScanOperationEntry`");
            super.setTransactionSuccessful();
        } finally {
            // SQLite cannot VACUUM inside a transaction. The checkpoint runs first and VACUUM runs
            // only when no outer transaction is still open.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no FTS shadow tables or views; only ScanOperationEntry is observed.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ScanOperationEntry");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1; this must match the version declared for ScanOperationDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types, NOT NULL flags and the key must match onValidateSchema exactly, or
                // opening fails validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ScanOperationEntry` (`_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ScanOperationEntry_timestamp` ON `ScanOperationEntry` (`timestamp`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room reads row 42 on open and compares this hash with the helper's, which
                // detects schema changes made without a version bump.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3b5c666402f4fe5e8214f65d390870e')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs on destructive migration. Callbacks are told only after the table is gone.
                _db.execSQL("DROP TABLE IF EXISTS `ScanOperationEntry`");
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
                // Set before the tracker and callbacks run, so they see the opened database.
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
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsScanOperationEntry = new HashMap<String, TableInfo.Column>(5);
                // The arguments are name, type, NOT NULL, primary key position (1 = first key
                // column, 0 = not in the key) and default value.
                _columnsScanOperationEntry.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsScanOperationEntry.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsScanOperationEntry.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsScanOperationEntry.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsScanOperationEntry.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysScanOperationEntry = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesScanOperationEntry = new HashSet<TableInfo.Index>(1);
                _indicesScanOperationEntry.add(new TableInfo.Index("index_ScanOperationEntry_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
                final TableInfo _infoScanOperationEntry = new TableInfo("ScanOperationEntry", _columnsScanOperationEntry, _foreignKeysScanOperationEntry, _indicesScanOperationEntry);
                final TableInfo _existingScanOperationEntry = TableInfo.read(_db, "ScanOperationEntry");
                // A mismatch returns an invalid result, and Room then fails the open with this
                // message.
                if (! _infoScanOperationEntry.equals(_existingScanOperationEntry)) {
                    return new RoomOpenHelper.ValidationResult(false, "ScanOperationEntry(dao.ScanOperationEntry).\n"
                            + " Expected:\n" + _infoScanOperationEntry + "\n"
                            + " Found:\n" + _existingScanOperationEntry);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a3b5c666402f4fe5e8214f65d390870e", "a3b5c666402f4fe5e8214f65d390870e");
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
        // There are no auto-migrations; version changes need explicit migrations.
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
        // The DAO needs no type converters.
        _typeConvertersMap.put(ScanOperationDao.class, ScanOperationDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public ScanOperationDao getDao() {
        // Lazy single creation. Because dao is volatile, the instance set under the lock is
        // visible to threads that read it without locking.
        if (dao != null) {
            return dao;
        } else {
            synchronized(this) {
                if(dao == null) {
                    dao = new ScanOperationDaoImpl(this);
                }
                return dao;
            }
        }
    }
}
