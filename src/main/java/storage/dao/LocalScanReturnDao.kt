package storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.LocalScanReturn

@Dao
interface LocalScanReturnDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(localScanReturn: LocalScanReturn)

    @Query("SELECT * from local_scan_returns WHERE package_name == :packageName AND file_size == :fileSize AND last_modified == :lastModified")
    fun queryByPackageAndFileInfo(packageName: String, fileSize: Long, lastModified: Long): List<LocalScanReturn>

    @Query("SELECT * from local_scan_returns WHERE package_name == :packageName AND version_code == :versionCode AND file_size == :fileSize AND last_modified == :lastModified")
    fun queryByPackageVersionAndFileInfo(packageName: String, versionCode: Int, fileSize: Long, lastModified: Long): List<LocalScanReturn>
}
