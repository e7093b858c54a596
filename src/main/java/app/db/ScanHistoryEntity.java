/*
 * Room row of scan_history describing one app at one scan: its identity (package, app name, file
 * location), the scan time, app and scan type codes, mars privacy results (leak string, risk
 * level, newly added leak and level), a virus name, a purged value and a behavior leak string. The
 * row is keyed by scanId. All fields are public and mutable and are set through one all-column
 * constructor whose parameter names match the fields, which Room needs to map columns to
 * arguments. Equality and hashing both look only at the id.
 */
package app.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "scan_history")
public class ScanHistoryEntity {

    //-----------------------------------------------------------------------
    // Columns
    //-----------------------------------------------------------------------
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "_id")
    public String scanId;

    @ColumnInfo(name = "PackageName")
    public String packageName;

    @ColumnInfo(name = "AppName")
    public String appName;

    /**
     * The column is FileLocate while the field is filePath; SQL queries must use the column name.
     */
    @ColumnInfo(name = "FileLocate")
    public String filePath;

    @ColumnInfo(name = "ScanTime")
    public long scanTime;

    @ColumnInfo(name = "AppType")
    public int appType;

    @ColumnInfo(name = "ScanType")
    public int scanType;

    @ColumnInfo(name = "MarsLeak")
    public String marsLeak;

    @ColumnInfo(name = "MarsPrivacyRiskLevel")
    public int marsPrivacyRiskLevel;

    @ColumnInfo(name = "VirusName")
    public String virusName;

    @ColumnInfo(name = "MarsNewAddLeak")
    public String marsNewAddLeak;

    @ColumnInfo(name = "MarsNewAddPrivacyLevel")
    public int marsNewAddPrivacyLevel;

    @ColumnInfo(name = "Purged")
    public int purged;

    /**
     * This column is BehaviorLeak here but MarsBehaviorLeak in privacy_approved_list, so copying
     * between the two tables must map the names.
     */
    @ColumnInfo(name = "BehaviorLeak")
    public String behaviorLeak;

    /**
     * Positional callers must follow this order, where the virus name sits between the risk level
     * and the new-add leak, unlike the field order in privacy_approved_list.
     */
    public ScanHistoryEntity(String scanId, String packageName,
                             String appName, String filePath, long scanTime,
                             int appType, int scanType, String marsLeak,
                             int marsPrivacyRiskLevel, String virusName, String marsNewAddLeak,
                             int marsNewAddPrivacyLevel, int purged, String behaviorLeak) {
        this.scanId = scanId;
        this.packageName = packageName;
        this.appName = appName;
        this.filePath = filePath;
        this.scanTime = scanTime;
        this.appType = appType;
        this.scanType = scanType;
        this.marsLeak = marsLeak;
        this.marsPrivacyRiskLevel = marsPrivacyRiskLevel;
        this.virusName = virusName;
        this.marsNewAddLeak = marsNewAddLeak;
        this.marsNewAddPrivacyLevel = marsNewAddPrivacyLevel;
        this.purged = purged;
        this.behaviorLeak = behaviorLeak;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppType() {
        return appType;
    }

    public String getBehaviorLeak() {
        return behaviorLeak;
    }

    public String getFilePath() {
        return filePath;
    }

    @NonNull
    public String getScanId() {
        return scanId;
    }

    /**
     * Equality looks only at scanId; two rows with the same id but different contents count as
     * equal. hashCode likewise looks only at scanId.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ScanHistoryEntity) {
            ScanHistoryEntity entity = (ScanHistoryEntity) obj;
            // Relies on scanId being non-null, as the @NonNull primary key requires.
            return scanId.equals(entity.getScanId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return scanId == null ? 0 : scanId.hashCode();
    }

    public String getMarsNewAddLeak() {
        return marsNewAddLeak;
    }

    public int getMarsNewAddPrivacyLevel() {
        return marsNewAddPrivacyLevel;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMarsLeak() {
        return marsLeak;
    }

    public int getMarsPrivacyRiskLevel() {
        return marsPrivacyRiskLevel;
    }

    public int getPurged() {
        return purged;
    }

    public long getScanTime() {
        return scanTime;
    }

    public int getScanType() {
        return scanType;
    }

    public String getVirusName() {
        return virusName;
    }
}
