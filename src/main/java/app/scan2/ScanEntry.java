/*
 * A named, categorised scan item with a path, a big-integer value and an int score. It also has
 * three class-wide score thresholds.
 */
package app.scan2;

import java.math.BigInteger;

public class ScanEntry
{
    public String name;
    public String category;
    public String path;
    public BigInteger value;
    public int score;

    /**
     * These thresholds are static, so a change applies to every entry. Their defaults descend in
     * order: high 300, medium 250, low 200.
     */
    public static int highThreshold = 300;
    public static int mediumThreshold = 250;
    public static int lowThreshold = 200;

    public BigInteger getValue()
    {
        return this.value;
    }

    public int getScore()
    {
        return this.score;
    }

    public void setPath( String path )
    {
        this.path = path;
    }

    public void setCategory( String category )
    {
        this.category = category;
    }

    public void setValue( BigInteger value )
    {
        this.value = value;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setScore( int score )
    {
        this.score = score;
    }

    @Override
    public String toString()
    {
        // Prints as "name@category", with "null" for an unset part.
        return name + "@" + category;
    }
}
