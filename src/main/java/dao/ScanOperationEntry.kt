/*
 * Room entity for one ScanOperationEntry row: a text id, an indexed timestamp, integer status and
 * type codes, and a data string. Secondary constructors supply a random id and the current time.
 */
package dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.pelsavio.unified.helpers.TimeUtils

import java.util.UUID

/**
 * The timestamp index serves the DAO's ORDER BY and its age-based delete.
 */
@Entity(tableName = "ScanOperationEntry")
class ScanOperationEntry(
    @PrimaryKey
    @ColumnInfo(name = "_id")
    val id: String,

    @ColumnInfo(name = "timestamp", index = true)
    val timestamp: Long,

    @ColumnInfo(name = "status")
    val status: Int,

    @ColumnInfo(name = "type")
    val type: Int,

    @ColumnInfo(name = "data")
    val data: String
) {
    @Ignore
    constructor(timestamp: Long, status: Int, type: Int, data: String) :
            this(UUID.randomUUID().toString(), timestamp, status, type, data)

    @Ignore
    constructor(status: Int, type: Int, data: String) :
            this(TimeUtils.now(), status, type, data)

    /**
     * Equality looks only at id, so two entries with id "a" but different statuses are equal.
     */
    @Ignore
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is ScanOperationEntry && id == other.id
    }

    /**
     * Hashes the id alone, matching equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    @Ignore
    override fun toString(): String {
        return "ScanOperationEntry [id: $id, timestamp: $timestamp, status: $status, type: $type, data: $data]"
    }

    companion object
}
