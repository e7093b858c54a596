/*
 * Stores detection records in one SQLite table, detected, at schema version 4. Rows are keyed by a
 * text _id and hold columns named for malware info and package name, an integer result type, a
 * result detail and a text behavior bitmap. The delegate built in createOpenHelper creates, drops,
 * validates and opens the table. virusDao lazily builds one DetectedRecordDao_Impl over this
 * database, and clearAllTables empties detected and compacts the file.
 */
package com.pelsavio.tmmssuite.scan.internal.database.virusdb;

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

public final class VirusDataBase_Impl extends VirusDataBase {

    /**
     * Shared by every caller of virusDao; volatile lets the unlocked check see a fully constructed
     * instance.
     */
    public volatile DetectedDao detectedDaoInstance;

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Blocking disk work follows, so main-thread calls are refused.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Only detected is cleared; a failure before setTransactionSuccessful makes
            // endTransaction roll the delete back.
            writableDatabase.execSQL("DELETE FROM `detected`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A FULL checkpoint copies the whole write-ahead log into the database file before
            // VACUUM compacts it.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // Skipped when this call is nested in a caller's transaction, because SQLite refuses
            // VACUUM there.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // Only detected is observed; the empty maps mean no shadow tables or views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "detected");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Version 4 is compared by the helper with the version stored in the file, and the first
        // hash must match the one written in createAllTables.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(4) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only _id and scanResultType are NOT NULL; the four other text columns accept
                // NULL, matching the false not-null flags in onValidateSchema.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `detected` (`_id` TEXT NOT NULL, `malwareInfo` TEXT, `malwarePackageName` TEXT, `scanResultType` INTEGER NOT NULL, `scanResultDetail` TEXT, `behaviorBitmap` TEXT, PRIMARY KEY(`_id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The single master row under id 42 is replaced, not duplicated, when tables are
                // created again.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '105de9b2e3dc0a1ffa0d837f9efb9624')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // IF EXISTS lets the drop succeed on a file that never had the table; callbacks
                // then learn that stored detections were discarded.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `detected`");
                if (VirusDataBase_Impl.this.mCallbacks != null) {
                    int size = VirusDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) VirusDataBase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (VirusDataBase_Impl.this.mCallbacks != null) {
                    int size = VirusDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) VirusDataBase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Assigned first so that internalInitInvalidationTracker and the callbacks work on
                // the live connection.
                VirusDataBase_Impl.this.mDatabase = supportSQLiteDatabase;
                VirusDataBase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (VirusDataBase_Impl.this.mCallbacks != null) {
                    int size = VirusDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) VirusDataBase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Clears full-text-search sync triggers before migration steps alter tables.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(6);
                // Primary-key position 1 marks _id as the sole key column; the six entries fill
                // the map sized 6.
                hashMap.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                hashMap.put("malwareInfo", new TableInfo.Column("malwareInfo", "TEXT", false, 0, null, 1));
                hashMap.put("malwarePackageName", new TableInfo.Column("malwarePackageName", "TEXT", false, 0, null, 1));
                hashMap.put("scanResultType", new TableInfo.Column("scanResultType", "INTEGER", true, 0, null, 1));
                hashMap.put("scanResultDetail", new TableInfo.Column("scanResultDetail", "TEXT", false, 0, null, 1));
                hashMap.put("behaviorBitmap", new TableInfo.Column("behaviorBitmap", "TEXT", false, 0, null, 1));
                TableInfo tableInfo = new TableInfo("detected", hashMap, new HashSet(0), new HashSet(0));
                TableInfo tableInfoRead = TableInfo.read(supportSQLiteDatabase, "detected");
                // A mismatch in column names, types, nullability or key position fails validation,
                // with expected and found printed for diagnosis.
                if (!tableInfo.equals(tableInfoRead)) {
                    return new RoomOpenHelper.ValidationResult(false, "detected(com.pelsavio.tmmssuite.scan.data.entity.VirusEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + tableInfoRead);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "105de9b2e3dc0a1ffa0d837f9efb9624", "6639788d770bd7c0ea271aa4ff28952c")).build());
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
        // The map key is the DAO interface, and its converter list comes from
        // DetectedRecordDao_Impl.
        map.put(DetectedDao.class, DetectedRecordDao_Impl.getRequiredConverters());
        return map;
    }

    @Override // com.pelsavio.tmmssuite.scan.internal.database.virusdb.VirusDataBase
    public DetectedDao virusDao() {
        // Once the DAO exists this fast path skips locking; the re-check inside synchronized keeps
        // racing first calls from creating two instances.
        if (this.detectedDaoInstance != null) {
            return this.detectedDaoInstance;
        }
        synchronized (this) {
            if (this.detectedDaoInstance == null) {
                this.detectedDaoInstance = new DetectedRecordDao_Impl(this);
            }
            return this.detectedDaoInstance;
        }
    }
}
