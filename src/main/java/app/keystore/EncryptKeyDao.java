/*
 * Room lookup that returns the EncryptValue stored under a given EncryptKey in the encrypt_key
 * table.
 */
package app.keystore;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public abstract interface EncryptKeyDao {
    @Query("SELECT EncryptValue FROM encrypt_key where EncryptKey = :key")
    String getValue(String key);
}
