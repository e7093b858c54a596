/*
 * Maps one row of the detected table through Room, keyed by the string _id; equality and hashing
 * use only id, so entries with the same id count as one item in sets and maps.
 */
package app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "detected")
class VirusEntry(@PrimaryKey @ColumnInfo(name = "_id") val id: String,
                 @ColumnInfo(name = "malwareInfo") val malwareInfo: String?,
                 @ColumnInfo(name = "malwarePackageName") val malwarePackageName: String?,
                 @ColumnInfo(name = "scanResultType") val scanResultType: Int,
                 @ColumnInfo(name = "scanResultDetail") val scanResultDetail: String?,
                 @ColumnInfo(
                         name = "behaviorBitmap") val behaviorBitmap: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        when (other) {
            is VirusEntry -> {
                if (other.id == id || other.id == id) {
                    return true
                }
            }
        }

        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Some labels differ from the property names: malwareInfo prints as virusInfo,
     * malwarePackageName as pkgName and scanResultType as scanFileType.
     */
    override fun toString(): String {
        return ("VirusEntry(id=" + id + ", virusInfo=" + malwareInfo + ", pkgName=" + malwarePackageName + ", scanFileType=" + scanResultType + ", scanResultDetail=" + scanResultDetail + ", behaviorBitmap=" + behaviorBitmap + ")")
    }

}
