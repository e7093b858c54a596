package app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One pattern-update log row in TMUpdateLog (updatelog.db).
 */
@Entity(tableName = "TMUpdateLog")
class UpdateLogEntry(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "Type") val type: Int,
    @ColumnInfo(name = "Result") val result: String?,
    @ColumnInfo(name = "DateCreated") val dateCreated: Long
)
