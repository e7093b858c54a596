/*
 * Room DAO for the vulApps table, with blocking calls that look up, delete and insert rows by
 * pkg_name and clear the whole table.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.VulnerableAppEntry

@Dao
interface VulAppDao {

    @Query("DELETE FROM vulApps where pkg_name = :pkgName")
    fun deleteByPkgName(pkgName: String)

    /**
     * Null when no row matches, so ExtraDataRemover skips both the delete and the callback.
     */
    @Query("SELECT * FROM vulApps where pkg_name = :pkgName")
    fun getByPkgName(pkgName: String): VulnerableAppEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vulAppEntry: VulnerableAppEntry)

    @Query("DELETE FROM vulApps")
    fun clear()
}
