/*
 * Room entity for the WtpBWList table, where each row holds a string id, a url with a column
 * index, a name and an int type. The id is the primary key. The three-argument constructor fills
 * the id with a random UUID string, while Room rebuilds stored rows through the four-argument one.
 */
package entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;
import java.util.UUID;

@Entity(tableName = "WtpBWList")
public class BwListEntry
{
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String entryId;

    @ColumnInfo(name = "URL", index = true)
    public String url;

    @ColumnInfo(name = "Name")
    public String name;

    @ColumnInfo(name = "Type")
    public int type;

    public BwListEntry(@NonNull String id, String url, String name, int type) {
        this.entryId = id;
        this.url = url;
        this.name = name;
        this.type = type;
    }

    /**
     * Each call gets a fresh random UUID, so two entries built from the same url, name and type
     * have different ids and are not equal.
     */
    @Ignore
    public BwListEntry(String url, String name, int type) {
        this(UUID.randomUUID().toString(), url, name, type);;
    }

    @NonNull
    public String getId() {
        return entryId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BwListEntry) {
            BwListEntry that = (BwListEntry) o;
            // All four fields must match. A null name or url makes equals throw; hashCode uses
            // the same fields.
            return (that.getId().equals(entryId)
                    && that.getType() == type
                    && that.getName().equals(name)
                    && that.getUrl().equals(url));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal entries get the same hash
        // code.
        return Objects.hash(entryId, type, name, url);
    }
    
    @Override
    public String toString() {
        return "BWEntry[ id: " + entryId
                + ", url: " + url
                + ", name: " + name
                + ", type: " + type
                + " ]";
    }
}
