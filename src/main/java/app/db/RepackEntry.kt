/*
 * Maps one row of the repackApps table through Room, with the file path as primary key and sixteen
 * columns in all, covering the app itself, details of an original app and several mars result
 * values. Unlike the id-only entities, equality and hashing here compare every column, so two
 * objects with the same file path but any differing value are unequal. equals, hashCode and
 * toString each list the columns by hand, so adding, removing or renaming a column means updating
 * all three together.
 */
package app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The four nullable String columns (pkgName, appName, marsLeakBitmap, marsBehaviorBitmap) can hold
 * null; the other strings and all Int and Long columns are declared non-null.
 */
@Entity(tableName = "repackApps")
class RepackEntry(@PrimaryKey @ColumnInfo(name = "file_path") val filePath: String,
                  @ColumnInfo(name = "pkg_name") val pkgName: String?,
                  @ColumnInfo(name = "app_name") val appName: String?,
                  @ColumnInfo(name = "app_file_type") val appFileType: Int,
                  @ColumnInfo(name = "ori_sha1") val originalSHA1: String,
                  @ColumnInfo(name = "ori_label") val originalLabel: String,
                  @ColumnInfo(name = "ori_url") val originalUrl: String,
                  @ColumnInfo(name = "ori_website") val originalWebsite: String,
                  @ColumnInfo(name = "ori_pkg_name") val originalPkgName: String,
                  @ColumnInfo(name = "ori_category") val originalCategory: Int,
                  @ColumnInfo(name = "is_original") val isOriginal: Int,
                  @ColumnInfo(name = "mars_result_code") val marsResultCode: Int,
                  @ColumnInfo(
                          name = "mars_privacy_risk_level") val marsPrivacyRiskLevel: Int,
                  @ColumnInfo(name = "mars_leak_bitmap") val marsLeakBitmap: String?,
                  @ColumnInfo(name = "mars_timestamp") val marsTimestamp: Long,
                  @ColumnInfo(name = "mars_behavior_bitmap") val marsBehaviorBitmap: String?) {

    /**
     * Compares columns one at a time in declaration order, starting with the primary key, and
     * returns false at the first mismatch; nullable strings use Kotlin's null-safe ==, so two
     * nulls match but a null and a value do not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RepackEntry) {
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
        if (originalSHA1 != other.originalSHA1) {
            return false
        }
        if (originalLabel != other.originalLabel) {
            return false
        }
        if (originalUrl != other.originalUrl) {
            return false
        }
        if (originalWebsite != other.originalWebsite) {
            return false
        }
        if (originalPkgName != other.originalPkgName) {
            return false
        }
        if (originalCategory != other.originalCategory) {
            return false
        }
        if (isOriginal != other.isOriginal) {
            return false
        }
        if (marsResultCode != other.marsResultCode) {
            return false
        }
        if (marsPrivacyRiskLevel != other.marsPrivacyRiskLevel) {
            return false
        }
        if (marsLeakBitmap != other.marsLeakBitmap) {
            return false
        }
        if (marsTimestamp != other.marsTimestamp) {
            return false
        }
        return if (marsBehaviorBitmap != other.marsBehaviorBitmap) {
            false
        } else true

    }

    /**
     * Combines every column that equals compares, multiplying the running value by 31 before each
     * addition and letting Int overflow wrap; a null nullable string adds 0, so for example a null
     * pkgName makes that step just 31 * result.
     */
    override fun hashCode(): Int {
        var result = filePath.hashCode()
        result = 31 * result + (pkgName?.hashCode() ?: 0)
        result = 31 * result + (appName?.hashCode() ?: 0)
        result = 31 * result + appFileType.hashCode()
        result = 31 * result + originalSHA1.hashCode()
        result = 31 * result + originalLabel.hashCode()
        result = 31 * result + originalUrl.hashCode()
        result = 31 * result + originalWebsite.hashCode()
        result = 31 * result + originalPkgName.hashCode()
        result = 31 * result + originalCategory.hashCode()
        result = 31 * result + isOriginal.hashCode()
        result = 31 * result + marsResultCode.hashCode()
        result = 31 * result + marsPrivacyRiskLevel.hashCode()
        result = 31 * result + (marsLeakBitmap?.hashCode() ?: 0)
        // Long.hashCode folds the high and low 32 bits together, so timestamps that differ only in
        // their upper bits still change the hash.
        result = 31 * result + marsTimestamp.hashCode()
        result = 31 * result + (marsBehaviorBitmap?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every column, each labelled by its property name.
     */
    override fun toString(): String {
        return ("RepackEntry(filePath=" + filePath + ", pkgName=" + pkgName + ", appName=" + appName + ", appFileType=" + appFileType + ", originalSHA1=" + originalSHA1 + ", originalLabel=" + originalLabel + ", originalUrl=" + originalUrl + ", originalWebsite=" + originalWebsite + ", originalPkgName=" + originalPkgName + ", originalCategory=" + originalCategory + ", isOriginal=" + isOriginal + ", marsResultCode=" + marsResultCode + ", marsPrivacyRiskLevel=" + marsPrivacyRiskLevel + ", marsLeakBitmap=" + marsLeakBitmap + ", marsTimestamp=" + marsTimestamp + ", marsBehaviorBitmap=" + marsBehaviorBitmap + ")")
    }

}
