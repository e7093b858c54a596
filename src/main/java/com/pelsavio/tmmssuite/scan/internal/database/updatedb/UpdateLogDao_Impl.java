/*
 * Writes to and clears the TMUpdateLog table through the RoomDatabase given to the constructor.
 * insert binds the four fields of an UpdateLogEntry into a replace-on-conflict insert, and
 * deleteAll runs a reusable DELETE statement. Each method wraps its work in a transaction that
 * commits only if setTransactionSuccessful is reached.
 */
package com.pelsavio.tmmssuite.scan.internal.database.updatedb;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import app.db.UpdateLogEntry;

public final class UpdateLogDao_Impl implements UpdateDao {

    public final RoomDatabase database;
    public final EntityInsertionAdapter<UpdateLogEntry> insertAdapter;
    public final SharedSQLiteStatement deleteAllStatement;
    public final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Empty, because every field is bound directly as a string or a number.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public UpdateLogDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // The adapter prepares the insert once and reuses it; bind fills the placeholders on each
        // call.
        this.insertAdapter = new EntityInsertionAdapter<UpdateLogEntry>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // OR REPLACE makes a second entry with an existing _id overwrite that row:
                // inserting id "a" twice leaves one row holding the later values.
                return "INSERT OR REPLACE INTO `TMUpdateLog` (`_id`,`Type`,`Result`,`DateCreated`) VALUES (?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, UpdateLogEntry updateLogEntry) {
                // Placeholders are 1-based and follow the column list: 1 _id, 2 Type, 3 Result, 4
                // DateCreated; a null string is bound explicitly as SQL NULL.
                if (updateLogEntry.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, updateLogEntry.getId());
                }
                supportSQLiteStatement.bindLong(2, updateLogEntry.getType());
                if (updateLogEntry.getResult() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, updateLogEntry.getResult());
                }
                supportSQLiteStatement.bindLong(4, updateLogEntry.getDateCreated());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM TMUpdateLog";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM TMUpdateLog where _id = ?";
            }
        };
    }

    @Override // com.pelsavio.tmmssuite.scan.internal.database.updatedb.UpdateDao
    public void insert(UpdateLogEntry updateLogEntry) {
        // Refuses to run while a suspending transaction is active on this database.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(updateLogEntry);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override // com.pelsavio.tmmssuite.scan.internal.database.updatedb.UpdateDao
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared statement goes
        // back for reuse even when the delete throws.
        SupportSQLiteStatement supportSQLiteStatementAcquire = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // The affected-row count is ignored; on an empty table zero rows are deleted and the
            // commit still happens.
            supportSQLiteStatementAcquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(supportSQLiteStatementAcquire);
        }
    }
}
