/*
 * Room DAO for ScanOperationEntry, with newest-first observable reads, replacing inserts and
 * pruning by age.
 */
package dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScanOperationDao {

    /**
     * Room re-emits the LiveData list when the table changes.
     */
    @Query("SELECT * FROM ScanOperationEntry ORDER BY timestamp DESC")
    fun getAll(): LiveData<List<ScanOperationEntry>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(scanOperation: ScanOperationEntry)

    /**
     * The comparison is strict: with time 1000, a row at 1000 stays and a row at 999 goes.
     */
    @Query("DELETE FROM ScanOperationEntry WHERE timestamp < :time")
    fun deleteOlderThan(time: Long)
}
