/*
 * Room entity caching one local scan verdict per app build. The key combines package name, version
 * code, file size and last-modified time, so a changed APK gets a new row instead of reusing an
 * old result. isMalware is an Int flag, and the malware name and pattern version may be null.
 */
package entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "local_scan_returns",
    primaryKeys = ["package_name", "version_code", "file_size", "last_modified"]
)
data class LocalScanReturn(
    @ColumnInfo(name = "package_name")
    val packageName: String,
    @ColumnInfo(name = "version_code")
    val versionCode: Int,
    @ColumnInfo(name = "file_size")
    val fileSize: Long,
    @ColumnInfo(name = "last_modified")
    val lastModified: Long,
    @ColumnInfo(name = "is_malware")
    val isMalware: Int,
    @ColumnInfo(name = "malware_name")
    val malwareName: String?,
    @ColumnInfo(name = "pattern_version_code")
    val patternVersionCode: String?,
    @ColumnInfo(name = "scanned_time")
    val scannedTime: Long
)
