/*
 * Holds the verdict for one blocked network access: a block type code, exception flags, and text
 * fields for the detail, cause, scan mode, source and app. It extends the shared network rating
 * fields. Type codes are turned into names, and the predicates group codes so type 3 counts as
 * both black-list and PC. recordBlock hands this object to the BlockHistory store. A shared
 * INSTANCE is available, but the constructors are public, so other instances can exist.
 */
package app.risk;

import webcache.BlockHistory;

public class BlockInfo extends NetworkConstants
{
    public static final BlockInfo INSTANCE = new BlockInfo();

    /**
     * -1: none
     * 0: WRS
     * 1: PC
     * 2: SS_BLACK
     * 3: PC_BLACK
     */
    public int blockedType = -1;

    public boolean pcException = false;
    public boolean wrsException = false;
    public boolean cacheHit = false;

    public String detail = "";
    public String cause = "";

    public String scanMode = "unknown";
    public String source = "Accessibility";

    public long timestamp = 0;

    public String packageName;
    public String protocol;
    public String appName;
    /**
     * The part of the cached URL beyond its wildcard-level key.
     */
    public String suffix = "";

    /**
     * Stamps the creation time in milliseconds.
     */
    public BlockInfo()
    {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Copies only category, score, risk, wildcard level and TTL from the source. timestamp stays 0
     * and the block fields keep their defaults.
     */
    public BlockInfo( NetworkConstants o )
    {
        super( o );
    }

    public static BlockInfo getInstance()
    {
        return INSTANCE;
    }

    /**
     * Passes this object itself, so the history sees the fields as they are at the time of the
     * call.
     */
    public void recordBlock( String detail, int method, boolean cacheHit )
    {
        BlockHistory.INSTANCE.record( detail, this, method, cacheHit );
    }

    /**
     * Any code other than 0 to 3, including -1, maps to "UNKNOWN".
     */
    public static String blockedTypeName( int blockedType )
    {
        switch ( blockedType )
        {
            case 0:
                return "WRS";

            case 1:
                return "PC";

            case 2:
                return "SS_BLACK";

            case 3:
                return "PC_BLACK";

            default:
                return "UNKNOWN";
        }
    }

    public String getBlockedTypeName()
    {
        return blockedTypeName( blockedType );
    }

    public boolean hasBlockedType()
    {
        // Any non-negative code counts, including codes that have no name, such as 4.
        return blockedType >= 0;
    }

    public boolean isBlocked()
    {
        return hasBlockedType();
    }

    public boolean isBlackOrSs()
    {
        // Codes 2 and 3.
        return blockedType == 3 || blockedType == 2;
    }

    public boolean isPcBlocked()
    {
        // Codes 1 and 3, so code 3 also satisfies isBlackOrSs.
        return blockedType == 1 || blockedType == 3;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", nBlockedType: " + getBlockedTypeName() +
                ", bPCException: " + pcException + ", bWRSException: " + wrsException + ", bCacheHit: " + cacheHit;
    }
}
