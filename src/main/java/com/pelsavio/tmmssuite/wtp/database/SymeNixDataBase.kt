/*
 * Defines the Room database for the SMS and notification-scan entities, stored in symenix.db and
 * reached through the lazily built `instance`. Each migration from 1 up to 5 creates the next
 * versioned table and copies the older table's rows into it, filling any new column with a fixed
 * value. It then drops the older table. The copy runs inside try/catch, so a failed copy is
 * printed and the upgrade still finishes. If an installed version has no migration path, the
 * builder's destructive fallback lets Room recreate the schema and drop the data.
 * `GlobalState.context` must be set before the first read of `instance`.
 */
package com.pelsavio.tmmssuite.wtp.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.zenderen.GlobalState
import app.repository.NotiScanEntity
import app.repository.SmsFmaEntity
import com.pelsavio.android.base.util.Log

/**
 * The version must equal the last migration's end version (5 here), or Room falls back to
 * destructive recreation. exportSchema false means Room writes no schema JSON files.
 */
@Database(
    entities = [SmsFmaEntity::class, NotiScanEntity::class],
    version = 5,
    exportSchema = false
)
abstract class SymeNixDataBase : RoomDatabase() {

    companion object {
        /**
         * Kotlin's default `lazy` is synchronized, so the builder runs once, on the first
         * `instance.value`. If `GlobalState.context` is still null, `!!` throws at that point. The
         * lazy value then stays unset, so the next access tries again.
         */
        val instance: Lazy<SymeNixDataBase> = lazy {
            Room.databaseBuilder(
                GlobalState.context!!,
                SymeNixDataBase::class.java,
                "symenix.db"
            ).fallbackToDestructiveMigration()
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .build()
        }

        /**
         * Moves SMS rows into smsFma_v2, which adds the isDetectedBefore column.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("SymeNixDataBase", "fraud buster database upgrade from version 1 to 2")
                database.execSQL(
                    """
            CREATE TABLE IF NOT EXISTS smsFma_v2 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL,
            isDetectedBefore INTEGER NOT NULL)
        """
                )
                // Creating smsFma when it is missing lets the INSERT…SELECT below copy zero rows
                // instead of failing on an absent table. If either statement throws, the exception
                // is only printed and the migration continues, leaving smsFma_v2 without the old
                // rows.
                try {
                    database.execSQL(
                        """
            CREATE TABLE IF NOT EXISTS smsFma (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL)
        """
                    )

                    // `_id` is not copied, so AUTOINCREMENT gives fresh ids. Every copied row gets
                    // isDetectedBefore = 0.
                    database.execSQL(
                        """INSERT INTO smsFma_v2 (
smsSha1, batchId, senderId, fmaRes, source, expireDate, alreadyExposed, date, isDetectedBefore
)
SELECT smsSha1, batchId, senderId, fmaRes, source, expireDate, alreadyExposed, date, 0
FROM smsFma"""
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                // The old table is dropped whether or not the copy succeeded.
                database.execSQL("DROP TABLE IF EXISTS smsFma");
            }
        }

        /**
         * Adds the notification-scan table for the first time, so there is nothing to copy. It
         * only needs the table and its index on notificationKey.
         */
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("SymeNixDataBase", "fraud buster database upgrade from version 2 to 3")
                database.execSQL(
                    """
            CREATE TABLE IF NOT EXISTS notiScan_v1 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            url TEXT,
            pkgName TEXT NOT NULL,
            category INTEGER NOT NULL,
            level INTEGER NOT NULL,
            score INTEGER NOT NULL,
            risk INTEGER NOT NULL,
            counted INTEGER NOT NULL,
            notificationKey TEXT NOT NULL,
            dateCreated INTEGER NOT NULL)
        """
                )

                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `index_notiScan_v1_notificationKey` ON `notiScan_v1` (`notificationKey`)
                """.trimIndent()
                )
            }
        }

        /**
         * Moves SMS rows into smsFma_v3, which adds the nullable fbnArbiter and the required
         * fbnIsSpam.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("SymeNixDataBase", "fraud buster database upgrade from version 3 to 4")
                database.execSQL(
                    """
            CREATE TABLE IF NOT EXISTS smsFma_v3 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            fbnArbiter TEXT,
            fbnIsSpam INTEGER NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL,
            isDetectedBefore INTEGER NOT NULL)
        """
                )
                try {
                    database.execSQL(
                        """
            CREATE TABLE IF NOT EXISTS smsFma_v2 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL,
            isDetectedBefore INTEGER NOT NULL)
        """
                    )

                    // smsFma_v2 has no column named swift, so SQLite reads the double-quoted
                    // "swift" as a string literal. Every migrated row gets fbnArbiter "swift" and
                    // fbnIsSpam 0.
                    database.execSQL(
                        """INSERT INTO smsFma_v3 (
smsSha1, batchId, senderId, fmaRes, fbnArbiter, fbnIsSpam, source, expireDate, alreadyExposed, date, isDetectedBefore
)
SELECT smsSha1, batchId, senderId, fmaRes, "swift", 0, source, expireDate, alreadyExposed, date, isDetectedBefore
FROM smsFma_v2"""
                    )

                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                // Both older SMS tables are dropped, covering devices that still kept smsFma from
                // before.
                database.execSQL("DROP TABLE IF EXISTS smsFma");
                database.execSQL("DROP TABLE IF EXISTS smsFma_v2");
            }
        }

        /**
         * Rebuilds the notification-scan table as notiScan_v2 without the pkgName and
         * notificationKey columns.
         */
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.debug("SymeNixDataBase", "fraud buster database upgrade from version 4 to 5")
                System.currentTimeMillis()
                database.execSQL(
                    """
            CREATE TABLE IF NOT EXISTS notiScan_v2 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            url TEXT,
            category INTEGER NOT NULL,
            level INTEGER NOT NULL,
            score INTEGER NOT NULL,
            risk INTEGER NOT NULL,
            counted INTEGER NOT NULL,
            dateCreated INTEGER NOT NULL)
        """
                )

                try {
                    database.execSQL(
                        """
            CREATE TABLE IF NOT EXISTS notiScan_v1 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            url TEXT,
            pkgName TEXT NOT NULL,
            category INTEGER NOT NULL,
            level INTEGER NOT NULL,
            score INTEGER NOT NULL,
            risk INTEGER NOT NULL,
            counted INTEGER NOT NULL,
            notificationKey TEXT NOT NULL,
            dateCreated INTEGER NOT NULL)
        """
                    )

                    // Only the seven columns that remain are copied. Dropping notiScan_v1
                    // afterwards also removes its notificationKey index, because SQLite drops a
                    // table's indexes with it.
                    database.execSQL(
                        """INSERT INTO notiScan_v2 (
url, category, level, score, risk, counted, dateCreated
)
SELECT url, category, level, score, risk, counted, dateCreated
FROM notiScan_v1"""
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                database.execSQL("DROP TABLE IF EXISTS notiScan_v1");
            }
        }
    }
}
