/*
 * Defines the Room database that keeps privacy, billing-app and unknown-app scan results in three
 * tables of marsresult.db at schema version 104, and hands out one shared instance through
 * getInstance. Upgrades from versions 7, 8, 9 and 103 each log the source version and call
 * recreateTables, which drops and rebuilds the three tables through createTables, so their rows
 * are discarded. Any other older version has no migration path and falls to Room's destructive
 * fallback.
 */
package com.pelsavio.tmmssuite.scan.internal.database.marsdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.PrivacyDao;

import app.db.BillingAppEntity;
import app.db.PrivacyEntry;
import app.db.UnknownAppEntity;

/**
 * Version 104 must match the target of every Migration below and the version the open helper in
 * MarsDataBase_Impl reports; exportSchema is false, so no schema file is written.
 */
@Database(entities = {PrivacyEntry.class, BillingAppEntity.class, UnknownAppEntity.class}, version = 104, exportSchema = false)
public abstract class MarsDataBase extends RoomDatabase {
    // Guards the check and the assignment of INSTANCE in getInstance.
    public static final Object LOCK = new Object();
    // Stays null until the first getInstance call builds the database.
    public static MarsDataBase INSTANCE;

    public abstract PrivacyDao getPrivacyDao();

    // Every supported old version is upgraded by dropping and recreating the mars tables.
    public static final Migration MIGRATION_7_104 = new Migration(7, 104) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.info("MarsDataBase", "7 mars db upgrade...");

            recreateTables(database);
        }
    };
    public static final Migration MIGRATION_8_104 = new Migration(8, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.info("MarsDataBase", "8 mars db upgrade...");

            recreateTables(database);
        }
    };
    public static final Migration MIGRATION_9_104 = new Migration(9, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.info("MarsDataBase", "9 mars db upgrade...");

            recreateTables(database);
        }
    };
    public static final Migration MIGRATION_103_104 = new Migration(103, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.info("MarsDataBase", "103 mars db upgrade...");

            recreateTables(database);
        }
    };

    // Shared body for all four migrations, so they behave identically apart from their log line.
    public static void recreateTables(SupportSQLiteDatabase database) {
        createTables(database);
    }

    // Every call takes LOCK, so two threads opening the database at once still build only one
    // instance. The builder is given the application context rather than the caller's context,
    // which the singleton would otherwise keep. Example: a file at version 8 runs MIGRATION_8_104,
    // while a file at version 50 has no path, so Room drops and recreates the tables instead.
    public static MarsDataBase getInstance(final Context context) {
        synchronized (LOCK) {
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(
                        context.getApplicationContext(),MarsDataBase.class, "marsresult.db")
                        .fallbackToDestructiveMigration()
                        .addMigrations(MIGRATION_7_104, MIGRATION_8_104,MIGRATION_9_104,MIGRATION_103_104)
                        .build();
            }
            return INSTANCE;
        }
    }

    // Drops the existing mars tables and creates them again with the current schema.
    public static void createTables(SupportSQLiteDatabase db) {
        // The drops come first because the CREATE statements below lack IF NOT EXISTS and would
        // fail on tables left over from the old version.
        db.execSQL("DROP TABLE IF EXISTS mars_record");
        db.execSQL("DROP TABLE IF EXISTS mars_billing_app");
        db.execSQL("DROP TABLE IF EXISTS mars_unknown_app");
        // Column names, types, NOT NULL flags and the primary key must match onValidateSchema in
        // MarsDataBase_Impl exactly, or Room rejects the database right after the migration.
        db.execSQL("CREATE TABLE mars_record ("
                + "_id TEXT NOT NULL, "
                + "PackageName TEXT, "
                + "AppName TEXT, "
                + "FilePath TEXT, "
                + "IsInstalled INTEGER NOT NULL, "
                + "MarsResultCode INTEGER NOT NULL, "
                + "MarsLeak TEXT, "
                + "MarsPrivacyRiskLevel INTEGER NOT NULL, "
                + "VirusName TEXT, "
                + "MarsNewAddLeak TEXT, "
                + "MarsNewAddPrivacyLevel INTEGER NOT NULL, "
                + "PRIMARY KEY(_id))");

        db.execSQL("CREATE TABLE mars_billing_app ("
                + "_id TEXT NOT NULL, "
                + "PackageName TEXT, "
                + "isBilling INTEGER NOT NULL, "
                + "PRIMARY KEY(_id))");

        db.execSQL("CREATE TABLE mars_unknown_app ("
                + "_id TEXT NOT NULL, "
                + "PackageName TEXT, "
                + "isUnkown INTEGER NOT NULL, "
                + "isEverTrust INTEGER NOT NULL, "
                + "PRIMARY KEY(_id))");
    }
}
