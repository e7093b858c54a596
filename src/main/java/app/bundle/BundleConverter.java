package app.bundle;

import android.os.Bundle;

import app.format.BundleFormatter;

/**
 * Converter that renders a Bundle as text through BundleFormatter.
 */
public class BundleConverter implements Converter<Bundle>
{
    @Override
    public String convert( Bundle object )
    {
        return BundleFormatter.formatBundle( object );
    }
}
