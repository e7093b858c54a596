/*
 * Room DAO for mars_record, the table of privacy scan results. Rows are deleted or found by _id,
 * FilePath or PackageName. Most calls block. getByRiskLevel instead returns LiveData, which Room
 * refreshes when the table changes.
 */
package com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.PrivacyEntry

@Dao
interface PrivacyDao {
    @Query("DELETE FROM mars_record where _id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM mars_record where FilePath = :filePath")
    fun deleteByFilePath(filePath: String)

    @Query("DELETE FROM mars_record where PackageName = :pkgName")
    fun deleteByPkgName(pkgName: String)

    /**
     * A null pkgName binds as SQL NULL, and "= NULL" matches no row, so the result is null.
     */
    @Query("SELECT * FROM mars_record where PackageName = :pkgName")
    fun getByPkgName(pkgName: String?): PrivacyEntry?

    @Query("SELECT * FROM mars_record where FilePath = :filePath")
    fun getByFilePath(filePath: String): PrivacyEntry?

    @Query("SELECT * from mars_record ORDER BY PackageName ASC")
    fun getAll(): List<PrivacyEntry>

    /**
     * A row with the same key is replaced. PrivacyRepository reuses the existing id, which makes
     * an update overwrite the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(privacyEntry: PrivacyEntry)

    @Query("DELETE FROM mars_record")
    fun deleteAll()

    /**
     * Counts only rows whose _id is not null.
     */
    @Query("SELECT COUNT(_id) FROM mars_record")
    fun getCount(): Int

    /**
     * The threshold is inclusive: a level of 2 returns rows with risk 2, 3 and so on, sorted by
     * package name.
     */
    @Query("SELECT * from mars_record where MarsPrivacyRiskLevel >= :privacyLevel ORDER BY PackageName ASC")
    fun getByRiskLevel(privacyLevel: Int): LiveData<List<PrivacyEntry>>
}
