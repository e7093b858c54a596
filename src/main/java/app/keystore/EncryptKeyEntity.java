/*
 * Room entity that names the encrypt_key table; it declares no columns itself.
 */
package app.keystore;

import androidx.room.Entity;

@Entity(tableName="encrypt_key")
public class EncryptKeyEntity
{
}
