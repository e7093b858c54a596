/*
 * Room entity for the WtpHistory table, with one row per recorded url together with a package
 * name, type, category, level, creation time and a purged value. The pkgName column carries an
 * index. The five-argument constructor makes a new row with a random UUID id, the current time in
 * milliseconds and purged set to 0. Room reloads stored rows through the full constructor.
 * Equality compares only id and category.
 */
package entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.UUID;

@Entity(tableName = "WtpHistory")
public class HistoryEntry
{
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String entryId;

    @ColumnInfo(name = "Type")
    public int type;

    @ColumnInfo(name = "URL")
    public String url;

    @ColumnInfo(name = "PkgName", index = true)
    public String pkgName;

    @ColumnInfo(name = "Category")
    public int category;

    @ColumnInfo(name = "Level")
    public int level;

    @ColumnInfo(name = "DateCreated")
    public long dateCreated;

    @ColumnInfo(name = "Purged")
    public int purged;

    /**
     * The parameter pkg fills pkgName. The argument order (url, pkg, type) differs from the field
     * order, so callers must follow this signature rather than the column list.
     */
    public HistoryEntry(@NonNull String id, String url, String pkg, int type, int category, int level, long dateCreated, int purged) {
        this.entryId = id;
        this.type = type;
        this.url = url;
        this.pkgName = pkg;
        this.category = category;
        this.level = level;
        this.dateCreated = dateCreated;
        this.purged = purged;
    }

    @Ignore
    public HistoryEntry(String url, String pkg, int type, int category, int level) {
        // A new entry always starts with purged 0. Any other value has to come through the full
        // constructor or the public field.
        this(UUID.randomUUID().toString(),
                url,
                pkg,
                type,
                category,
                level,
                new Date().getTime(),
                0);
    }

    public int getCategory() {
        return category;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    @NonNull
    public String getId() {
        return entryId;
    }

    public int getLevel() {
        return level;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getPurged() {
        return purged;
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
        if (o instanceof HistoryEntry) {
            HistoryEntry that = (HistoryEntry) o;
            // Only id and category are compared, so entries with the same id and category are
            // equal whatever their url, package, type, level, time or purged value.
            return (that.getId().equals(entryId)
                    && that.getCategory() == category
            );
        }
        return false;
    }

    @Override
    public String toString() {
        return "HistoryEntry[ id: " + entryId
                + ", pkg: " + pkgName
                + ", url: " + url
                + ", type: " + type
                + ", category: " + category
                + ", level: " + level
                + ", dateCreated: " + dateCreated
                + ", purged: " + purged
                + " ]";
    }
}
