/*
 * Room entity holding one task key per file, keyed like LocalScanReturn by name, version code,
 * size and modification time.
 */
package entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "mars_sdk_task_key",
    primaryKeys = ["name", "version_code", "file_size", "last_modified"]
)
data class MarsTaskKey(
    val name: String,
    @ColumnInfo(name = "version_code")
    val versionCode: Int,
    @ColumnInfo(name = "file_size")
    val fileSize: Long,
    @ColumnInfo(name = "last_modified")
    val lastModified: Long,
    @ColumnInfo(name = "task_key")
    val taskKey: String
)
