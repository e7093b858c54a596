/*
 * Room DAO for the NetApiEntry table: read all rows, insert, and delete one row by _id or every
 * row.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NetApiDao {

    @Query("SELECT * FROM NetApiEntry")
    fun getAll(): List<NetApiEntry>

    /**
     * A row with the same _id is replaced, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: NetApiEntry)

    @Query("DELETE FROM NetApiEntry WHERE _id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM NetApiEntry")
    fun deleteAll()
}
