/*
 * Stores a trusted Wi-Fi network as a Room table row, with a string key, a name, an indexed BSSID
 * and a creation time. Equality and the hash both use key, BSSID and name. dateCreated is ignored,
 * so rows that differ only in creation time compare equal.
 */
package app.wifi4;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity( tableName = "TrustedWifi" )
public class TrustedWifi
{
    /**
     * The primary key, stored in column "_id". Room requires it to be non-null.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo( name = "_id" )
    public String key;

    @ColumnInfo( name = "Name" )
    public String name;

    /**
     * Indexed, so lookups by BSSID need not scan the whole table.
     */
    @ColumnInfo( index = true, name = "Bssid" )
    public String bssid;

    @ColumnInfo( name = "DateCreated" )
    public long dateCreated;

    public TrustedWifi()
    {

    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }

        if ( o instanceof TrustedWifi )
        {
            TrustedWifi t = (TrustedWifi)o;
            // Every one of the three fields must be non-null and equal. Two distinct objects with
            // a null name are never equal.
            return t.getKey() != null && t.getKey().equals( key )
                    && t.getBssid() != null && t.getBssid().equals( bssid )
                    && t.getName() != null && t.getName().equals( name );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash( key, bssid, name );
    }

    public String getBssid()
    {
        return bssid;
    }

    public long getDateCreated()
    {
        return dateCreated;
    }

    @NonNull
    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }
}
