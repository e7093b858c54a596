package app.bundle;

import android.content.Intent;

import app.format.BundleFormatter;

/**
 * Converter that renders an Intent as text through BundleFormatter.
 */
public class IntentConverter implements Converter<Intent>
{
    @Override
    public String convert( Intent object )
    {
        return BundleFormatter.formatIntent( object );
    }
}
