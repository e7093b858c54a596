package app.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One notification-scan URL verdict row in notiScan_v2 (symenix.db); columns as SymeNixDataBase's
 * MIGRATION_4_5 creates them.
 */
@Entity(tableName = "notiScan_v2")
class NotiScanEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long,
    @ColumnInfo(name = "url") val url: String?,
    @ColumnInfo(name = "category") val category: Int,
    @ColumnInfo(name = "level") val level: Int,
    @ColumnInfo(name = "score") val score: Int,
    @ColumnInfo(name = "risk") val risk: Int,
    @ColumnInfo(name = "counted") val counted: Int,
    @ColumnInfo(name = "dateCreated") val dateCreated: Long
)
