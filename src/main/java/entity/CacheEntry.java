/*
 * Room entity for the WtpCache table, with one row per cached url holding its type, category,
 * level, score, wildcard level, ttl and creation time. The primary key is a string id. The
 * seven-argument constructor generates a random UUID for the id and stamps dateCreated with the
 * current time in milliseconds since the epoch, while Room rebuilds rows through the full
 * constructor. Equality looks only at id, url and category.
 */
package entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.UUID;

@Entity(tableName = "WtpCache")
public class CacheEntry
{
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    public String entryId;

    @ColumnInfo(name = "Type")
    public int type;

    @ColumnInfo(name = "URL")
    public String url;

    @ColumnInfo(name = "Category")
    public int category;

    @ColumnInfo(name = "Level")
    public int level;

    @ColumnInfo(name = "Score")
    public int score;

    @ColumnInfo(name = "WildcardLevel")
    public int wildcardLevel;

    @ColumnInfo(name = "TTL")
    public long ttl;

    @ColumnInfo(name = "DateCreated")
    public long dateCreated;

    public CacheEntry(@NonNull String id, String url, int type, int category, int level, int score, int wildcardLevel, long ttl, long dateCreated) {
        this.entryId = id;
        this.type = type;
        this.url = url;
        this.category = category;
        this.level = level;
        this.score = score;
        this.wildcardLevel = wildcardLevel;
        this.ttl = ttl;
        this.dateCreated = dateCreated;
    }

    @Ignore
    public CacheEntry(String url, int type, int category, int level, int score, int wildcardLevel, long ttl) {
        // new Date().getTime() gives the current wall-clock time in milliseconds since the epoch,
        // the same value System.currentTimeMillis() returns.
        this(UUID.randomUUID().toString(),
                url,
                type,
                category,
                level,
                score,
                wildcardLevel,
                ttl,
                new Date().getTime());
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

    public int getScore() {
        return score;
    }

    public long getTtl() {
        return ttl;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getWildcardLevel() {
        return wildcardLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CacheEntry) {
            CacheEntry that = (CacheEntry) o;
            // Only id, url and category take part, so two entries that differ in type, level,
            // score, wildcardLevel, ttl or dateCreated still compare equal. A null url on the
            // argument throws NullPointerException.
            return (that.getId().equals(entryId)
                    && that.getUrl().equals(url)
                    && that.getCategory() == category
            );
        }
        return false;
    }

    @Override
    public String toString() {
        // wildcardLevel is not included in this string.
        return "CacheEntry[ id: " + entryId
                + ", url: " + url
                + ", type: " + type
                + ", category: " + category
                + ", level: " + level
                + ", score: " + score
                + ", timeToLive: " + ttl
                + ", dateCreated: " + dateCreated
                + " ]";
    }
}
