/*
 * Room entity for one row of NetApiEntry: a text id, a timestamp, an API string, two integer codes
 * and a data string. The shorter constructors fill in the missing id and time.
 */
package dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.pelsavio.unified.helpers.TimeUtils

import java.util.UUID

@Entity(tableName = "NetApiEntry")
class NetApiEntry(
    @PrimaryKey
    @ColumnInfo(name = "_id")
    val id: String,

    @ColumnInfo(name = "timestamp")
    val timestamp: Long,

    @ColumnInfo(name = "api")
    val api: String,

    @ColumnInfo(name = "method")
    val method: Int,

    @ColumnInfo(name = "type")
    val type: Int,

    @ColumnInfo(name = "data")
    val data: String
) {
    @Ignore
    constructor(timestamp: Long, api: String, method: Int, type: Int, data: String) :
            this(UUID.randomUUID().toString(), timestamp, api, method, type, data)

    /**
     * Stamps the entry with TimeUtils.now() and then takes the UUID path above.
     */
    @Ignore
    constructor( api: String, method: Int, type: Int, data: String) :
            this(TimeUtils.now(), api, method, type, data)

    @Ignore
    override fun toString(): String {
        return "NetApiEntry [id: $id, timestamp: $timestamp, api: $api, method: $method, type: $type, data: $data]"
    }

    companion object
}
