/*
 * Marks an interface as a Room DAO that declares no query methods.
 */
package wifi

import androidx.room.Dao

@Dao
interface WifiDao{

}
