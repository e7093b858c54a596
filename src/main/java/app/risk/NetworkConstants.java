/*
 * Holds a network rating: category code, score, risk, wildcard level, TTL and update time. It also
 * formats the category code as a list of bytes. Both non-default constructors and copyFrom go
 * through update(), which sets five of these fields. updatedAt is set by none of them.
 */
package app.risk;

public class NetworkConstants
{
    public static final int[] CATEGORY_CODES = { 56, 93, 97 };

    public int category = 0;
    /**
     * The defaults are score 100 and wildcard level -1. category starts at 0, so a fresh object is
     * not valid per isValid().
     */
    public int score = 100;
    public int risk = 0;
    public long timeToLive = 0;
    public int wildcardLevel = -1;
    public long updatedAt = 0;

    public NetworkConstants()
    {

    }

    public NetworkConstants( NetworkConstants o )
    {
        copyFrom( o );
    }

    public NetworkConstants( int category, int score, int risk, int wildcardLevel, long timeToLive )
    {
        update( category, score, risk, wildcardLevel, timeToLive );
    }

    public void copyFrom( NetworkConstants o )
    {
        // A null source leaves every field unchanged.
        if ( o != null )
        {
            update( o.category, o.score, o.risk, o.wildcardLevel, o.timeToLive );
        }
    }

    // Lists the non-zero bytes of the code, most significant byte first
    public final String categoryName( int code )
    {
        String str = "";
        if ( code == 0 )
        {
            // Zero is printed as "[0]" and not as an empty list.
            str = "[0]";
        }
        else
        {
            str = "[";

            int count = 0;
            for ( int i = 0; i < 4; ++i )
            {
                // Shifting left by i bytes and then unsigned right by 24 isolates byte i. For
                // example, 0x01000203 gives 1, 0, 2, 3, and the zero is skipped, so the output is
                // "[1, 2, 3]". A top byte of 0xFF prints as 255, never negative.
                int m = code << i * 8 >>> 24;
                if ( m != 0 )
                {
                    if ( count > 0 )
                    {
                        str += ", ";
                    }
                    ++count;
                    str += m;
                }
            }
            str += "]";
        }
        return str;
    }

    public boolean isValid()
    {
        // Both category and score must be non-zero. Risk and TTL are not checked.
        return category != 0 && score != 0;
    }

    public boolean isFlagged()
    {
        return 71 == score;
    }

    /**
     * Overwrites only these five fields. updatedAt and any subclass fields are left as they are.
     */
    public void update( int category, int score, int risk, int wildcardLevel, long timeToLive )
    {
        this.category = category;
        this.score = score;
        this.risk = risk;
        this.wildcardLevel = wildcardLevel;
        this.timeToLive = timeToLive;
    }

    @Override
    public String toString()
    {
        return "category: " + categoryName( category ) + ", score: " + score + ", risk: " + risk +
                ", timeToLive: " + timeToLive + ", wildcard level: " + wildcardLevel;
    }
}
