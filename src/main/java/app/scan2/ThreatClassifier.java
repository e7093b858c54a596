/*
 * Parses a comma-separated threat label into a name, a category and a type. It also turns a
 * scanned app into a short risk summary. The static helpers each build a classifier from the label
 * and ask one question. The PUA and ransom checks compare the second and third label fields,
 * ignoring case.
 */
package app.scan2;

import android.text.TextUtils;

public class ThreatClassifier
{
    public String name;
    public String category;
    public String type;

    public ThreatClassifier( String label )
    {
        // A null or empty label leaves name, category and type all null.
        if ( TextUtils.isEmpty( label ) )
        {
            return;
        }
        name = label;
        // For example, "Foo.A, PUA, X" gives name "Foo.A", category "PUA" and type "X". Java's
        // split drops trailing empty parts, so "Foo,," yields only a name.
        String parts[] = label.split( "," );
        if ( parts.length > 0 )
        {
            name = parts[ 0 ].trim();
        }
        if ( parts.length > 1 )
        {
            category = parts[ 1 ].trim();
        }
        if ( parts.length > 2 )
        {
            type = parts[ 2 ].trim();
        }
    }

    public static String getNameOf( String label )
    {
        return new ThreatClassifier( label ).getName();
    }

    public static String describeRisk( AppPrivacyInfo api )
    {
        // A virus name takes precedence over the privacy report. The privacy level matters only
        // when there is no virus name.
        String brief = "Normal";

        if ( !TextUtils.isEmpty( api.virusName ) )
        {
            ThreatClassifier tc = new ThreatClassifier( api.virusName );
            // Checks in order: fake, then a PUA category, then a RANSOM type. Any other label is
            // "Threat".
            brief = (api.isFake) ? "Fake" : ( tc.isPua() ) ? "PUA" : ( tc.isRansom() ) ? "RANSOM" : "Threat";
        }
        else if ( api.marsResult != null )
        {
            //总体隐私风险等级
            if ( api.marsResult.privacyRiskLevel > 0 )
            {
                // Only levels 1, 2 and 3 are named. Any other positive level stays "Normal".
                if ( api.marsResult.privacyRiskLevel == 1 )
                {
                    brief = "Low Privacy";
                }
                else if ( api.marsResult.privacyRiskLevel == 2 )
                {
                    brief = "Medium Privacy";
                }
                else if ( api.marsResult.privacyRiskLevel == 3 )
                {
                    brief = "High Privacy";
                }
            }
        }
        return brief;
    }

    public static boolean isPuaLabel( String label )
    {
        return new ThreatClassifier( label ).isPua();
    }

    public static boolean isRansomLabel( String label )
    {
        return new ThreatClassifier( label ).isRansom();
    }

    public String getName()
    {
        return name;
    }

    public String getCategory()
    {
        return category;
    }

    public boolean isPua()
    {
        return ( !TextUtils.isEmpty( category ) && category.equalsIgnoreCase( "PUA" ) );
    }

    public boolean isRansom()
    {
        return ( !TextUtils.isEmpty( type ) && type.equalsIgnoreCase( "RANSOM" ) );
    }
}
