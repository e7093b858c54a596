/*
 * Room-style data access for the detected table, mapping its six columns to VirusEntry objects.
 * Statements for the insert and the three deletes are built once in the constructor and reused
 * through acquire and release. Every write runs in its own transaction, which is rolled back if
 * the statement throws. Reads bind their argument, run through DBUtil.query and copy each cursor
 * row into a new VirusEntry, closing the cursor and releasing the query in finally. Every method
 * first asserts it is not inside a suspending transaction.
 */
package com.pelsavio.tmmssuite.scan.internal.database.virusdb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.db.VirusEntry;

public final class DetectedRecordDao_Impl implements DetectedDao {
    public final RoomDatabase db;
    public final EntityInsertionAdapter<VirusEntry> insertionAdapter;
    /**
     * Each shared statement is acquired for one call and must be released afterwards, which each
     * delete method does in finally.
     */
    public final SharedSQLiteStatement deleteAllStatement;
    public final SharedSQLiteStatement deleteByPackageNameStatement;
    public final SharedSQLiteStatement deleteByIdStatement;

    public DetectedRecordDao_Impl(RoomDatabase database) {
        db = database;
        // Binds the six columns by position, in the order of the column list in createQuery; null
        // strings become SQL NULL, while scanResultType is always bound as a number.
        insertionAdapter = new EntityInsertionAdapter<VirusEntry>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, VirusEntry entry) {
                if (entry.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entry.getId());
                }
                if (entry.getMalwareInfo() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entry.getMalwareInfo());
                }
                if (entry.getMalwarePackageName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entry.getMalwarePackageName());
                }
                statement.bindLong(4, entry.getScanResultType());
                if (entry.getScanResultDetail() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entry.getScanResultDetail());
                }
                if (entry.getBehaviorBitmap() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entry.getBehaviorBitmap());
                }
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a new row that violates a unique or primary key constraint
                // replaces the existing row instead of failing.
                return "INSERT OR REPLACE INTO `detected` (`_id`,`malwareInfo`,`malwarePackageName`,`scanResultType`,`scanResultDetail`,`behaviorBitmap`) VALUES (?,?,?,?,?,?)";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM detected";
            }
        };
        // Binding null to either delete by value matches no row, since = never holds against NULL
        // in SQL.
        deleteByPackageNameStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM detected where malwarePackageName = ?";
            }
        };
        deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM detected where _id = ?";
            }
        };
    }

    /**
     * No type converters are needed for these columns.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released only after endTransaction,
        // in finally, so it is returned even when execution throws.
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            // Skipped when executeUpdateDelete throws, so endTransaction then rolls the delete
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public void deleteById(String id) {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteByIdStatement.acquire();
        // A null id is bound as NULL and so deletes nothing.
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteByIdStatement.release(statement);
        }
    }

    @Override
    public void insert(VirusEntry virusEntry) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // The adapter acquires and releases its own statement and binds virusEntry through
            // bind above.
            insertionAdapter.insert(virusEntry);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteByPackageName(String pkgName) {
        db.assertNotSuspendingTransaction();
        // Removes every row with that package name, not just one.
        SupportSQLiteStatement statement = deleteByPackageNameStatement.acquire();
        if (pkgName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, pkgName);
        }
        db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteByPackageNameStatement.release(statement);
        }
    }

    @Override
    public VirusEntry getByPackageName(String pkgName) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM detected where malwarePackageName = ?", 1);
        if (pkgName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, pkgName);
        }
        db.assertNotSuspendingTransaction();
        VirusEntry result = null;
        Cursor cursor = DBUtil.query(db, query, false, null);
        try {
            // Column positions are looked up by name, and a missing column throws instead of
            // returning -1.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int malwareInfoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "malwareInfo");
            int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "malwarePackageName");
            int resultTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scanResultType");
            int resultDetailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scanResultDetail");
            int behaviorBitmapIndex = CursorUtil.getColumnIndexOrThrow(cursor, "behaviorBitmap");
            // Only the first row is read: no match gives null, and any further rows with the same
            // package name are ignored.
            if (cursor.moveToFirst()) {
                String id = cursor.isNull(idIndex) ? null : cursor.getString(idIndex);
                String malwareInfo = cursor.isNull(malwareInfoIndex) ? null : cursor.getString(malwareInfoIndex);
                String packageName = cursor.isNull(packageNameIndex) ? null : cursor.getString(packageNameIndex);
                // scanResultType is read as a primitive int with no null check, unlike the string
                // columns.
                int resultType = cursor.getInt(resultTypeIndex);
                String resultDetail = cursor.isNull(resultDetailIndex) ? null : cursor.getString(resultDetailIndex);
                String behaviorBitmap = cursor.isNull(behaviorBitmapIndex) ? null : cursor.getString(behaviorBitmapIndex);
                result = new VirusEntry(id, malwareInfo, packageName, resultType, resultDetail, behaviorBitmap);
            }
        } finally {
            // The cursor and query are freed in finally, even when a column lookup throws.
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public List<VirusEntry> getAll() {
        // Rows come back ordered by package name, ascending; an empty table gives an empty list,
        // never null.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from detected ORDER BY malwarePackageName ASC", 0);
        db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(db, query, false, null);
        List<VirusEntry> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int malwareInfoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "malwareInfo");
            int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "malwarePackageName");
            int resultTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scanResultType");
            int resultDetailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scanResultDetail");
            int behaviorBitmapIndex = CursorUtil.getColumnIndexOrThrow(cursor, "behaviorBitmap");
            // Sized from the row count so the list does not grow while it is filled.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String id = cursor.isNull(idIndex) ? null : cursor.getString(idIndex);
                String malwareInfo = cursor.isNull(malwareInfoIndex) ? null : cursor.getString(malwareInfoIndex);
                String packageName = cursor.isNull(packageNameIndex) ? null : cursor.getString(packageNameIndex);
                int resultType = cursor.getInt(resultTypeIndex);
                String resultDetail = cursor.isNull(resultDetailIndex) ? null : cursor.getString(resultDetailIndex);
                String behaviorBitmap = cursor.isNull(behaviorBitmapIndex) ? null : cursor.getString(behaviorBitmapIndex);
                list.add(new VirusEntry(id, malwareInfo, packageName, resultType, resultDetail, behaviorBitmap));
            }
        } finally {
            cursor.close();
            query.release();
        }
        return list;
    }

    @Override
    public int getCount() {
        // COUNT(_id) counts only rows whose _id is not NULL.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(_id) FROM detected", 0);
        db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(db, query, false, null);
        try {
            // An aggregate query returns one row; the 0 fallback covers a cursor with none.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
