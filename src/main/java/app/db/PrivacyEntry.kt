/*
 * Maps one row of the mars_record table through Room, keyed by the string _id column, with the
 * other columns held as read-only values. Equality and hashing look only at id, so sets and maps
 * treat entries that share an id as one item.
 */
package app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "mars_record")
class PrivacyEntry(@PrimaryKey @ColumnInfo(name = "_id") val id: String,
                   @ColumnInfo(name = "PackageName") val pkgName: String?,
                   @ColumnInfo(name = "AppName") val appName: String?,
                   @ColumnInfo(name = "FilePath") val filePath: String?,
                   @ColumnInfo(name = "IsInstalled") val installType: Int,
                   @ColumnInfo(
                           name = "MarsResultCode") val resultCode: Int
  ,
                   @ColumnInfo(name = "MarsLeak") val marsLeak: String?,
                   @ColumnInfo(name = "MarsPrivacyRiskLevel") val privacyRiskLevel: Int,
                   @ColumnInfo(name = "VirusName") val virusName: String?,
                   @ColumnInfo(name = "MarsNewAddLeak") val newAddLeak: String?,
                   @ColumnInfo(name = "MarsNewAddPrivacyLevel") val newAddPrivacyLevel: Int) {

    /**
     * Two entries are equal whenever their ids match, even if every other column differs; for
     * example, two entries with id "a" but different appName values compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        when (other) {
            is PrivacyEntry -> {
                if (other.id == id || other.id == id) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses id alone so it stays consistent with equals; any change to the fields that equals
     * compares needs the same change here.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return ("PrivacyEntry(id=" + id + ", pkgName=" + pkgName + ", appName=" + appName + ", filePath=" + filePath + ", installType=" + installType + ", resultCode=" + resultCode + ", marsLeak=" + marsLeak + ", privacyRiskLevel=" + privacyRiskLevel + ", virusName=" + virusName + ", newAddLeak=" + newAddLeak + ", newAddPrivacyLevel=" + newAddPrivacyLevel + ")")
    }

}
