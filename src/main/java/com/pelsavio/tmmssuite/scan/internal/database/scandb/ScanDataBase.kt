/*
 * Defines the Room database kept in scanlog.db, which holds scan history, privacy-approved entries
 * and MDM trust entries, and hands out one shared instance built on first use. The companion's
 * lazy builder registers four migrations, and Room chains them by version. A version 81 file runs
 * 81→83, 83→84 and 84→85; a version 82 file starts with 82→83 instead. The 81→83 and 82→83 steps
 * rebuild tables by creating a new table, copying rows, dropping the old table and renaming the
 * new one; 83→84 adds a table and 84→85 adds columns. A file whose version has no chain to 85 is
 * dropped and recreated empty.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.db.MdmTrustEntry
import app.db.PrivacyApprovedEntity
import app.db.ScanHistoryEntity
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.database.scandb.history.ScanHistoryDao
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.MdmApprovedListDao
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.PrivacyApprovedDao

/**
 * Version 85 must equal the end of the last registered migration; raising it without adding a
 * Migration that starts at 85 makes the destructive fallback wipe existing data on upgrade.
 */
@Database(
    entities = arrayOf(ScanHistoryEntity::class,PrivacyApprovedEntity::class, MdmTrustEntry::class),
    version = 85,
    exportSchema = false
)
abstract class ScanDataBase : RoomDatabase() {
    abstract fun getScanHistoryDao(): ScanHistoryDao
    abstract fun getMdmApprovedDao(): MdmApprovedListDao
    abstract fun getTrustDao(): PrivacyApprovedDao

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls build only one
         * database; GlobalState.context must be set before the first getDatabase call, or the !!
         * throws NullPointerException.
         */
        private val instance: Lazy<ScanDataBase> = lazy {
            val context = GlobalState.context!!
            // Room uses the destructive fallback only when it finds no migration path from the
            // file's version, so files at version 81 or later are migrated rather than wiped.
            Room.databaseBuilder(
                context,
                ScanDataBase::class.java, "scanlog.db"
            )
                .fallbackToDestructiveMigration()
                .addMigrations(
                    migration_81_83,
                    migration_82_83,
                    migration_83_84,
                    migration_84_85
                )
                .build()
        }

        /**
         * Returns the one shared instance, building it on the first call.
         */
        fun getDatabase(): ScanDataBase {
            return instance.value
        }

        /**
         * Goes from 81 directly to 83, so files at 81 need no 82 step.
         */
        val migration_81_83 = object : Migration(81, 83) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing scan_history rows are not copied here: the table is dropped and
                // recreated empty, in the same layout that rebuildScanHistory produces for version
                // 82 files.
                database.execSQL("DROP TABLE IF EXISTS scan_history")
                database.execSQL(
                    """ CREATE TABLE scan_history (
                    _id TEXT NOT NULL, 
                    PackageName TEXT, 
                    AppName TEXT, 
                    FileLocate TEXT, 
                    ScanTime INTEGER NOT NULL, 
                    AppType INTEGER NOT NULL, 
                    ScanType INTEGER NOT NULL, 
                    MarsLeak TEXT, 
                    MarsPrivacyRiskLevel INTEGER NOT NULL, 
                    VirusName TEXT, 
                    MarsNewAddLeak TEXT, 
                    MarsNewAddPrivacyLevel INTEGER NOT NULL, 
                    Purged INTEGER NOT NULL, 
                    PRIMARY KEY(_id))
                    """
                )
                // Unlike history, the approved list keeps its rows through this step.
                rebuildPrivacyApprovedList81(database)
            }
        }

        /**
         * Brings an 82 file to the same version 83 layout as migration_81_83, but keeps the
         * history rows.
         */
        val migration_82_83 = object : Migration(82, 83) {
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.info("ScanDataBase", "82 scan history log db upgrade...")
                rebuildScanHistory(db)
                rebuildPrivacyApprovedList82(db)
            }
        }

        val migration_83_84 = object : Migration(83, 84) {
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.info("ScanDataBase", "migration_83_84...")
                //mdm approved list.
                createMdmApprovedListTable(db)
            }
        }

        val migration_84_85 = object : Migration(84, 85) {
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.info("ScanDataBase", "migration_84_85...")
                //add MarsBehavior column
                db.execSQL("ALTER TABLE privacy_approved_list ADD COLUMN MarsBehaviorLeak TEXT")
                // Each ADD COLUMN leaves existing rows with NULL in the new nullable TEXT column;
                // after migrate returns, Room checks the tables against the entity classes, so
                // these columns must match fields in PrivacyApprovedEntity and ScanHistoryEntity.
                db.execSQL("ALTER TABLE privacy_approved_list ADD COLUMN VirusName TEXT")
                db.execSQL("ALTER TABLE scan_history ADD COLUMN BehaviorLeak TEXT")
            }
        }

        //region trust database support.
        private fun createMdmApprovedListTable(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS keeps this statement from failing if the table is already present when
            // the 83→84 step runs.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `mdm_approved_list` (" +
                        "`_id` TEXT NOT NULL," +
                        " `PackageName` TEXT NOT NULL," +
                        " `CertHash` TEXT NOT NULL," +
                        " `VersionCode` INTEGER NOT NULL," +
                        " PRIMARY KEY(`_id`))"
            )
        }

        //endregion

        private fun rebuildPrivacyApprovedList81(db: SupportSQLiteDatabase) {
            // SQLite cannot change column constraints in place, so the table is rebuilt: create
            // the new layout, copy the rows, drop the old table, then rename the new one.
            db.execSQL(
                """CREATE TABLE privacy_approved_list_new (
            _id TEXT NOT NULL, 
            PackageName TEXT, 
            AppName TEXT, 
            VersionCode INTEGER NOT NULL, 
            VersionName TEXT, 
            FileLocate TEXT, 
            MarsLeak TEXT, 
            MarsPrivacyRiskLevel INTEGER NOT NULL, 
            MarsNewAddLeak TEXT, 
            MarsNewAddPrivacyLevel INTEGER NOT NULL, 
            Type INTEGER NOT NULL, PRIMARY KEY(_id))
            """
            )
            // VersionCode is NOT NULL in the new table, so IFNULL turns a stored NULL into 0.
            // MarsNewAddLeak is left out of the column list and stays NULL, and
            // MarsNewAddPrivacyLevel is set to 0 for every copied row, because the SELECT reads
            // neither column from the old table.
            db.execSQL(
                """INSERT INTO privacy_approved_list_new (
                _id,PackageName,AppName,VersionCode,VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddPrivacyLevel,Type) 
                SELECT _id,PackageName,AppName,IFNULL(VersionCode,0),VersionName,FileLocate, MarsLeak,MarsPrivacyRiskLevel,0,Type 
                FROM privacy_approved_list"""
            )
            db.execSQL("DROP TABLE IF EXISTS privacy_approved_list")
            // Renaming last gives the rebuilt table the name that the entity maps to.
            db.execSQL("ALTER TABLE privacy_approved_list_new RENAME TO privacy_approved_list")
        }

        /**
         * Produces the same layout as the 81 version, but here the old table already has
         * MarsNewAddLeak and MarsNewAddPrivacyLevel, so both are copied.
         */
        private fun rebuildPrivacyApprovedList82(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE privacy_approved_list_new (
            _id TEXT NOT NULL, 
            PackageName TEXT, 
            AppName TEXT, 
            VersionCode INTEGER NOT NULL, 
            VersionName TEXT, 
            FileLocate TEXT, 
            MarsLeak TEXT, 
            MarsPrivacyRiskLevel INTEGER NOT NULL, 
            MarsNewAddLeak TEXT, 
            MarsNewAddPrivacyLevel INTEGER NOT NULL, 
            Type INTEGER NOT NULL, PRIMARY KEY(_id))
            """
            )
            // Example: a row with NULL VersionCode and NULL MarsNewAddPrivacyLevel is copied with
            // 0 in both, which the NOT NULL columns require.
            db.execSQL(
                """INSERT INTO privacy_approved_list_new (
                _id,PackageName,AppName,VersionCode,VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddLeak,MarsNewAddPrivacyLevel,Type)
                SELECT _id,PackageName,AppName,IFNULL(VersionCode,0),VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddLeak,IFNULL(MarsNewAddPrivacyLevel,0),Type 
                FROM privacy_approved_list"""
            )
            db.execSQL("DROP TABLE IF EXISTS privacy_approved_list")
            db.execSQL("ALTER TABLE privacy_approved_list_new RENAME TO privacy_approved_list")
        }

        /**
         * Rebuilds scan_history so that MarsNewAddPrivacyLevel and Purged become NOT NULL.
         */
        private fun rebuildScanHistory(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE scan_history_new (
                _id TEXT NOT NULL, 
                PackageName TEXT, 
                AppName TEXT, 
                FileLocate TEXT, 
                ScanTime INTEGER NOT NULL, 
                AppType INTEGER NOT NULL, 
                ScanType INTEGER NOT NULL, 
                MarsLeak TEXT, 
                MarsPrivacyRiskLevel INTEGER NOT NULL, 
                VirusName TEXT, 
                MarsNewAddLeak TEXT, 
                MarsNewAddPrivacyLevel INTEGER NOT NULL, 
                Purged INTEGER NOT NULL, 
                PRIMARY KEY(_id))
            """
            )
            // Every copied row gets Purged 0, so all existing history counts as not purged, and
            // IFNULL maps a NULL MarsNewAddPrivacyLevel to 0.
            db.execSQL(
                """INSERT INTO scan_history_new (
                _id,PackageName,AppName,FileLocate,ScanTime,AppType,ScanType,MarsLeak,MarsPrivacyRiskLevel,VirusName,MarsNewAddLeak,MarsNewAddPrivacyLevel,Purged)
                SELECT _id,PackageName,AppName,FileLocate,ScanTime,AppType,ScanType,MarsLeak,MarsPrivacyRiskLevel,VirusName,MarsNewAddLeak,IFNULL(MarsNewAddPrivacyLevel,0),0 
                FROM scan_history"""
            )
            db.execSQL("DROP TABLE IF EXISTS scan_history")
            db.execSQL("ALTER TABLE scan_history_new RENAME TO scan_history")
        }
    }
}
