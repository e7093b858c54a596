/*
 * Room DAO for the TMUpdateLog table that inserts one log entry, replacing any row with the same
 * key, or clears every row.
 */
package com.pelsavio.tmmssuite.scan.internal.database.updatedb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.UpdateLogEntry

@Dao
interface UpdateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(log: UpdateLogEntry)

    @Query("DELETE FROM TMUpdateLog")
    fun deleteAll()
}
