/*
 * Room row of privacy_approved_list holding one app's identity (package, name, version code and
 * name, file location), its mars privacy results (leak string, risk level, newly added leak and
 * level, behavior leak), a type code and a virus name, keyed by the string entryId. All fields are
 * public and mutable and are filled through a single all-column constructor. Identity rests on
 * entryId alone, so sets and maps of these rows hold one element per id no matter how the other
 * columns differ.
 */
package app.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "privacy_approved_list")
public class PrivacyApprovedEntity {

    //-----------------------------------------------------------------------
    // Columns
    //-----------------------------------------------------------------------

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "_id")
    public String entryId;

    @ColumnInfo(name = "PackageName")
    public String packageName;

    @ColumnInfo(name = "AppName")
    public String appName;

    @ColumnInfo(name = "VersionCode")
    public int versionCode;

    @ColumnInfo(name = "VersionName")
    public String versionName;

    /**
     * The column is named FileLocate while the field is filePath; SQL queries must use the column
     * name.
     */
    @ColumnInfo(name = "FileLocate")
    public String filePath;

    @ColumnInfo(name = "MarsLeak")
    public String marsLeak;

    @ColumnInfo(name = "MarsPrivacyRiskLevel")
    public int marsPrivacyRiskLevel;

    @ColumnInfo(name = "MarsNewAddLeak")
    public String marsNewAddLeak;

    @ColumnInfo(name = "MarsNewAddPrivacyLevel")
    public int marsNewAddPrivacyLevel;

    @ColumnInfo(name = "Type")
    public int type;

    /**
     * Column MarsBehaviorLeak corresponds to BehaviorLeak in scan_history, so copying between the
     * two tables must map the names.
     */
    @ColumnInfo(name = "MarsBehaviorLeak")
    public String marsBehaviorLeak;

    @ColumnInfo(name = "VirusName")
    public String virusName;

    /**
     * Parameter names match the field names, which lets Room map columns to constructor arguments;
     * positional callers must follow the declared order, where type comes after the new-add level
     * and before the behavior leak.
     */
    public PrivacyApprovedEntity(@NonNull String entryId, String packageName,
                                 String appName, int versionCode, String versionName, String filePath,
                                 String marsLeak, int marsPrivacyRiskLevel, String marsNewAddLeak,
                                 int marsNewAddPrivacyLevel, int type, String marsBehaviorLeak,
                                 String virusName) {
        this.entryId = entryId;
        this.packageName = packageName;
        this.appName = appName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.filePath = filePath;
        this.marsLeak = marsLeak;
        this.marsPrivacyRiskLevel = marsPrivacyRiskLevel;
        this.marsNewAddLeak = marsNewAddLeak;
        this.marsNewAddPrivacyLevel = marsNewAddPrivacyLevel;
        this.type = type;
        this.marsBehaviorLeak = marsBehaviorLeak;
        this.virusName = virusName;
    }

    public String getAppName() {
        return appName;
    }

    public int getType() {
        return type;
    }

    public String getMarsBehaviorLeak() {
        return marsBehaviorLeak;
    }

    public String getFilePath() {
        return filePath;
    }

    @NonNull
    public String getEntryId() {
        return entryId;
    }

    /**
     * Equality is decided by entryId alone, whatever the other columns hold. hashCode is
     * overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PrivacyApprovedEntity) {
            PrivacyApprovedEntity entry = (PrivacyApprovedEntity) obj;
            // Changing any other column keeps the object equal to its old copy, so a changed row
            // can't be detected through equals.
            return entryId.equals(entry.getEntryId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return entryId.hashCode();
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

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVirusName() {
        return virusName;
    }
}
