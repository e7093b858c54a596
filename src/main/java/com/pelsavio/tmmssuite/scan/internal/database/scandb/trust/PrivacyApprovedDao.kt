/*
 * Declares Room queries over privacy_approved_list. A row is found either by package name plus the
 * Type column, or by its FileLocate path. Reads are ordered by app name, and inserts replace any
 * row whose key conflicts.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.trust

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.PrivacyApprovedEntity

@Dao
interface PrivacyApprovedDao {

    @Query("SELECT * from privacy_approved_list ORDER BY AppName ASC")
    fun getAll(): List<PrivacyApprovedEntity>?

    @Query("SELECT * from privacy_approved_list ORDER BY AppName ASC")
    fun observeAll(): LiveData<List<PrivacyApprovedEntity>>

    /**
     * Unlike getByPackageAndType, this also requires the version code to match.
     */
    @Query("SELECT * from privacy_approved_list where PackageName = :pkgName and VersionCode = :versionCode and Type = :type")
    fun getByPackageVersionAndType(pkgName: String?, versionCode: Int, type: Int): PrivacyApprovedEntity?

    @Query("SELECT * from privacy_approved_list where PackageName = :pkgName and Type = :type")
    fun getByPackageAndType(pkgName: String?, type: Int): PrivacyApprovedEntity?

    @Query("SELECT * from privacy_approved_list where FileLocate = :filePath")
    fun getByFilePath(filePath: String?): PrivacyApprovedEntity?

    @Query("DELETE FROM privacy_approved_list")
    fun clearAll()

    /**
     * Version code is not part of the match, so every version of the package with that type is
     * removed.
     */
    @Query("DELETE from privacy_approved_list where PackageName = :pkgName and Type = :type")
    fun deleteByPackageAndType(pkgName: String?, type: Int)

    @Query("DELETE from privacy_approved_list where FileLocate = :filePath")
    fun deleteByFilePath(filePath: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: PrivacyApprovedEntity)

}
