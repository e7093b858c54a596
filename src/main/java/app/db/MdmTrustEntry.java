/*
 * Immutable Room row of mdm_approved_list recording a package, certificate hash and version code
 * under a string id. The three-argument constructor generates a random UUID id and is marked
 * @Ignore, so Room uses the four-argument constructor when reading rows. Both paths end in the
 * same constructor, which upper-cases the hash.
 */
package app.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Locale;
import java.util.UUID;

@Entity(tableName = "mdm_approved_list")
public class MdmTrustEntry {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "_id")
    public final String entryId;

    @NonNull
    @ColumnInfo(name = "PackageName")
    public final String packageName;

    @NonNull
    @ColumnInfo(name = "CertHash")
    public final String certHash;

    @ColumnInfo(name = "VersionCode")
    public final int versionCode;

    @Ignore
    public MdmTrustEntry(@NonNull String pkgName, @NonNull String certHash, int versionCode) {
        this(UUID.randomUUID().toString(), pkgName, certHash, versionCode);
    }

    public MdmTrustEntry(@NonNull String entryId, @NonNull String packageName, @NonNull String certHash, int versionCode) {
        this.entryId = entryId;
        this.packageName = packageName;
        // Room builds loaded rows through this constructor too, so stored hashes are normalized as
        // well; "ab12" becomes "AB12".
        this.certHash = certHash.toUpperCase(Locale.ENGLISH);
        this.versionCode = versionCode;
    }

    @NonNull
    public String getCertHash() {
        return certHash;
    }

    @NonNull
    public String getEntryId() {
        return entryId;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof MdmTrustEntry) {
            MdmTrustEntry entry = (MdmTrustEntry) obj;
            // && binds tighter than ||, so entries are equal if their ids match, or if package,
            // hash and version all match; a fresh entry with a new UUID can therefore equal a
            // stored one.
            return entryId.equals(entry.getEntryId())
                    || packageName.equals(entry.getPackageName())
                    && certHash.equals(entry.getCertHash())
                    && versionCode == entry.getVersionCode();
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "MdmTrustEntry[id:%s, pkg:%s, cert:%s, ver:%d]",
                entryId, packageName, certHash, versionCode);
    }
}
