/*
 * Room DAO over the detected table, returning VirusEntry rows keyed by malwarePackageName or _id.
 */
package com.pelsavio.tmmssuite.scan.internal.database.virusdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.VirusEntry

/**
 * DAO for malware data access.
 * Client can query, delete and insert data.
 */
@Dao
interface DetectedDao {
    /**
     * Sorted by package name; empty list when no rows exist.
     */
    @Query("SELECT * from detected ORDER BY malwarePackageName ASC")
    fun getAll(): List<VirusEntry>

    @Query("SELECT COUNT(_id) FROM detected")
    fun getCount(): Int

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM detected where malwarePackageName = :pkgName")
    fun getByPackageName(pkgName: String): VirusEntry?

    @Query("DELETE FROM detected where malwarePackageName = :pkgName")
    fun deleteByPackageName(pkgName: String)

    @Query("DELETE FROM detected where _id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM detected")
    fun deleteAll()

    /**
     * REPLACE removes the row with a conflicting key and then inserts, so a repeated entry
     * overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(virusEntry: VirusEntry)
}
