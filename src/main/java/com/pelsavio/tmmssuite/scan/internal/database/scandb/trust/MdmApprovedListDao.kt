/*
 * Declares Room queries over mdm_approved_list. Reads come back sorted by package name, either
 * once or as LiveData that re-emits when the table changes.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.trust

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.MdmTrustEntry

@Dao
interface MdmApprovedListDao {

    @Query("SELECT * from mdm_approved_list ORDER BY PackageName ASC")
    fun getAll(): List<MdmTrustEntry>

    @Query("SELECT * from mdm_approved_list ORDER BY PackageName ASC")
    fun observeAll(): LiveData<List<MdmTrustEntry>>

    /**
     * Package name, certificate hash and version code must all match. Returns null when no row
     * does.
     */
    @Query("SELECT * from mdm_approved_list where PackageName = :pkgName and CertHash = :certHash and VersionCode = :verCode")
    fun getByKey(pkgName: String, certHash: String, verCode: Int): MdmTrustEntry?

    @Query("DELETE FROM mdm_approved_list")
    fun clearAll()

    @Query("DELETE from mdm_approved_list where PackageName = :pkgName and CertHash = :certHash and VersionCode = :verCode")
    fun deleteByKey(pkgName: String, certHash: String, verCode: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: MdmTrustEntry)

}
