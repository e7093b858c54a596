/*
 * Keeps an update log in one SQLite table, TMUpdateLog, at schema version 2. createOpenHelper
 * supplies a delegate that the open helper calls to create, drop, validate and open the database.
 * onOpen stores the connection in mDatabase and starts the invalidation tracker that watches
 * TMUpdateLog. clearAllTables empties that table, and updateDao hands out one shared
 * UpdateLogDao_Impl built on this database.
 */
package com.pelsavio.tmmssuite.scan.internal.database.updatedb;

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

public final class UpdateDataBase_Impl extends UpdateDataBase {

    /**
     * Volatile, so a DAO published inside the lock is seen fully built by threads that take the
     * unlocked fast path in updateDao.
     */
    public volatile UpdateDao updateDaoInstance;

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // The delete, checkpoint and VACUUM below block on disk I/O, so calls from the main thread
        // are refused.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // delete back.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `TMUpdateLog`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction: the checkpoint copies the write-ahead log into the main
            // file, and its cursor is closed at once because only the side effect is wanted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the step is skipped while a caller
            // still holds an outer one, and the freed pages stay in the file.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so only writes to TMUpdateLog notify observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "TMUpdateLog");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Delegate(2) declares schema version 2; the first trailing hash must equal the one that
        // createAllTables writes into room_master_table.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(2) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Columns and constraints here must match onValidateSchema, or a freshly created
                // file would fail its own validation.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `TMUpdateLog` (`_id` TEXT NOT NULL, `Type` INTEGER NOT NULL, `Result` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The master table holds one row under id 42; INSERT OR REPLACE overwrites it
                // instead of adding a second row.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5a0f3c30dca5ffb02a9380fc9db07437')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `TMUpdateLog`");
                // mCallbacks may be null when none were registered; each callback is told after
                // the drop that stored data was discarded.
                if (UpdateDataBase_Impl.this.mCallbacks != null) {
                    int size = UpdateDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) UpdateDataBase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (UpdateDataBase_Impl.this.mCallbacks != null) {
                    int size = UpdateDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) UpdateDataBase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set first so that the tracker and the callbacks get a live
                // connection.
                UpdateDataBase_Impl.this.mDatabase = supportSQLiteDatabase;
                UpdateDataBase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (UpdateDataBase_Impl.this.mCallbacks != null) {
                    int size = UpdateDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) UpdateDataBase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(4);
                // Arguments are name, SQL type, not-null flag, primary-key position (1 for _id, 0
                // elsewhere), default value and its source; Result is the only nullable column.
                hashMap.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                hashMap.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, 1));
                hashMap.put("Result", new TableInfo.Column("Result", "TEXT", false, 0, null, 1));
                hashMap.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo = new TableInfo("TMUpdateLog", hashMap, new HashSet(0), new HashSet(0));
                TableInfo tableInfoRead = TableInfo.read(supportSQLiteDatabase, "TMUpdateLog");
                // Any difference in columns or keys from the file fails validation, and the
                // message prints expected against found.
                if (!tableInfo.equals(tableInfoRead)) {
                    return new RoomOpenHelper.ValidationResult(false, "TMUpdateLog(com.pelsavio.tmmssuite.scan.data.entity.UpdateEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + tableInfoRead);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5a0f3c30dca5ffb02a9380fc9db07437", "d8902bee718dff9c215d95de364450a7")).build());
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap map = new HashMap();
        map.put(UpdateDao.class, UpdateLogDao_Impl.getRequiredConverters());
        return map;
    }

    @Override // com.pelsavio.tmmssuite.scan.internal.database.updatedb.UpdateDataBase
    public UpdateDao updateDao() {
        // Double-checked locking: the unlocked read serves later calls, and the re-check under the
        // lock stops two racing first calls from building two DAOs.
        if (this.updateDaoInstance != null) {
            return this.updateDaoInstance;
        }
        synchronized (this) {
            if (this.updateDaoInstance == null) {
                this.updateDaoInstance = new UpdateLogDao_Impl(this);
            }
            return this.updateDaoInstance;
        }
    }
}
