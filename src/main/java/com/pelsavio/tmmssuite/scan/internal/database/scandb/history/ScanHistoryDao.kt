/*
 * Declares the Room queries on scan_history: clearing the table, removing rows by age, inserting
 * with replacement, and observing a filtered, newest-first list as LiveData that Room refreshes
 * when the table changes.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.history

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.ScanHistoryEntity

@Dao
interface ScanHistoryDao {

    @Query("DELETE FROM scan_history")
    fun deleteAll()

    /**
     * The comparison is strict: with time 1000, a row at ScanTime 1000 is kept and a row at 999 is
     * deleted.
     */
    @Query("DELETE FROM scan_history where ScanTime < :time")
    fun deleteBefore(time: Long)

    /**
     * A privacyScanEnabled of 0 switches off the risk-level branch. A NULL VirusName makes <> ''
     * unknown, so such a row can match only through the privacy branch.
     */
    @Query("SELECT * from scan_history where ((:privacyScanEnabled and MarsPrivacyRiskLevel >= :protectLevel) or VirusName <> '') and ScanType != :removeType and Purged = :valid ORDER BY ScanTime DESC")
    fun queryHistory(privacyScanEnabled: Int, protectLevel: Int, removeType: Int, valid: Boolean): LiveData<List<ScanHistoryEntity>>

    /**
     * REPLACE deletes any row with the same _id before inserting the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(history: ScanHistoryEntity)
}
