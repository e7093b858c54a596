package storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.MarsTaskKey

@Dao
interface MarsTaskKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(marsTaskKey: MarsTaskKey)

    @Query("SELECT task_key FROM mars_sdk_task_key WHERE name == :name AND file_size == :fileSize AND last_modified == :lastModified AND version_code == :versionCode")
    fun queryTaskKeys(name: String, fileSize: Long, lastModified: Long, versionCode: Int): List<String>

    @Query("SELECT task_key FROM mars_sdk_task_key WHERE name == :name AND file_size == :fileSize AND last_modified == :lastModified")
    fun queryTaskKeysByNameAndFileInfo(name: String, fileSize: Long, lastModified: Long): List<String>
}
