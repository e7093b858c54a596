package app.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One fraud-buster SMS verdict row in smsFma_v3 (symenix.db); columns as SymeNixDataBase's
 * MIGRATION_3_4 creates them.
 */
@Entity(tableName = "smsFma_v3")
class SmsFmaEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long,
    @ColumnInfo(name = "smsSha1") val smsSha1: String,
    @ColumnInfo(name = "batchId") val batchId: Long,
    @ColumnInfo(name = "senderId") val senderId: String,
    @ColumnInfo(name = "fmaRes") val fmaRes: String,
    @ColumnInfo(name = "fbnArbiter") val fbnArbiter: String?,
    @ColumnInfo(name = "fbnIsSpam") val fbnIsSpam: Int,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "expireDate") val expireDate: Long,
    @ColumnInfo(name = "alreadyExposed") val alreadyExposed: Int,
    @ColumnInfo(name = "date") val date: Long,
    @ColumnInfo(name = "isDetectedBefore") val isDetectedBefore: Int
)
