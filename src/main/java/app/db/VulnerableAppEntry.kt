/*
 * Maps one row of the vulApps table through Room, keyed by file path, holding a risk value, a
 * bitmap, high, medium and low lists, and several mars result values. equals and hashCode both
 * cover all fourteen columns, and toString prints them all, so a schema change has to be mirrored
 * in each of the three methods.
 */
package app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only marsLeakBitmap and marsBehaviorBitmap are nullable; all other strings, including pkgName
 * and appName, are declared non-null.
 */
@Entity(tableName = "vulApps")
class VulnerableAppEntry(@PrimaryKey @ColumnInfo(name = "file_path") val filePath: String,
                         @ColumnInfo(name = "pkg_name") val pkgName: String,
                         @ColumnInfo(name = "app_name") val appName: String,
                         @ColumnInfo(name = "app_file_type") val appFileType: Int,
                         @ColumnInfo(name = "risk") val risk: Int,
                         @ColumnInfo(name = "bitmap") val bitmap: String,
                         @ColumnInfo(name = "high_list") val highList: String,
                         @ColumnInfo(name = "medium_list") val mediumList: String,
                         @ColumnInfo(name = "low_list") val lowList: String,
                         @ColumnInfo(
                                 name = "mars_result_code") val marsResultCode: Int,
                         @ColumnInfo(
                                 name = "mars_privacy_risk_level") val marsPrivacyRiskLevel: Int,
                         @ColumnInfo(name = "mars_leak_bitmap") val marsLeakBitmap: String?,
                         @ColumnInfo(name = "mars_timestamp") val marsTimestamp: Long,
                         @ColumnInfo(
                                 name = "mars_behavior_bitmap") val marsBehaviorBitmap: String?) {

    /**
     * Returns false at the first column that differs, checking the primary key first and the rest
     * in declaration order; a true result needs all fourteen columns to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is VulnerableAppEntry) {
            return false
        }

        if (filePath != other.filePath) {
            return false
        }
        if (pkgName != other.pkgName) {
            return false
        }
        if (appName != other.appName) {
            return false
        }
        if (appFileType != other.appFileType) {
            return false
        }
        if (risk != other.risk) {
            return false
        }
        if (bitmap != other.bitmap) {
            return false
        }
        if (highList != other.highList) {
            return false
        }
        if (mediumList != other.mediumList) {
            return false
        }
        if (lowList != other.lowList) {
            return false
        }
        if (marsResultCode != other.marsResultCode) {
            return false
        }
        if (marsPrivacyRiskLevel != other.marsPrivacyRiskLevel) {
            return false
        }
        // These two nullable columns compare with null-safe ==, so two nulls count as a match.
        if (marsLeakBitmap != other.marsLeakBitmap) {
            return false
        }
        if (marsTimestamp != other.marsTimestamp) {
            return false
        }
        if (marsBehaviorBitmap != other.marsBehaviorBitmap) {
            return false
        }

        return true
    }

    /**
     * Folds the same fourteen columns as equals, using a multiplier of 31 and wrapping Int
     * arithmetic; only the two nullable bitmaps need the ?: 0 fallback, because every other string
     * is non-null.
     */
    override fun hashCode(): Int {
        var result = filePath.hashCode()
        result = 31 * result + pkgName.hashCode()
        result = 31 * result + appName.hashCode()
        result = 31 * result + appFileType.hashCode()
        result = 31 * result + risk.hashCode()
        result = 31 * result + bitmap.hashCode()
        result = 31 * result + highList.hashCode()
        result = 31 * result + mediumList.hashCode()
        result = 31 * result + lowList.hashCode()
        result = 31 * result + marsResultCode.hashCode()
        result = 31 * result + marsPrivacyRiskLevel.hashCode()
        // For example, a null marsLeakBitmap makes this step result = 31 * result + 0.
        result = 31 * result + (marsLeakBitmap?.hashCode() ?: 0)
        result = 31 * result + marsTimestamp.hashCode()
        result = 31 * result + (marsBehaviorBitmap?.hashCode() ?: 0)

        return result
    }

    /**
     * The printed prefix is VulEntry rather than the class name.
     */
    override fun toString(): String {
        return ("VulEntry(filePath=" + filePath + ", pkgName=" + pkgName + ", appName=" + appName + ", appFileType=" + appFileType + ", risk=" + risk + ", bitmap=" + bitmap + ", highList=" + highList + ", mediumList=" + mediumList + ", lowList=" + lowList + ", marsResultCode=" + marsResultCode + ", marsPrivacyRiskLevel=" + marsPrivacyRiskLevel + ", marsLeakBitmap=" + marsLeakBitmap + ", marsTimestamp=" + marsTimestamp + ", marsBehaviorBitmap=" + marsBehaviorBitmap + ")")
    }

}
