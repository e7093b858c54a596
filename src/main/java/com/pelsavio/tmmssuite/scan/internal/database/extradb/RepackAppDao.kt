/*
 * Room DAO for the repackApps table, with blocking calls that delete or look up rows by pkg_name
 * or file_path, list every row sorted by app_name, and insert entries.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.RepackEntry

@Dao
interface RepackAppDao {

    @Query("DELETE FROM repackApps where file_path = :filePath")
    fun deleteByFilePath(filePath: String)

    @Query("DELETE FROM repackApps where pkg_name = :pkgName")
    fun deleteByPkgName(pkgName: String)

    /**
     * Returns null when no row has this pkg_name. ExtraDataRemover uses that null to mean there is
     * nothing to remove.
     */
    @Query("SELECT * from repackApps where pkg_name = :pkgName")
    fun getByPkgName(pkgName: String): RepackEntry?

    @Query("SELECT * from repackApps ORDER BY app_name ASC")
    fun getAll(): List<RepackEntry>

    /**
     * On a key conflict, the old row is deleted and the new one is inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(repackEntry: RepackEntry)

    @Query("DELETE FROM repackApps")
    fun clear()
}
