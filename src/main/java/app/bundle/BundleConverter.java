/*
 * Turns an Android Bundle into a readable string by delegating to the xlog library's bundle
 * formatter.
 */
package app.bundle;

import android.os.Bundle;

import com.elvishew.xlog.internal.util.ObjectToStringUtil;

public class BundleConverter implements Converter<Bundle>
{
    @Override
    public String convert( Bundle object )
    {
        return ObjectToStringUtil.bundleToString( object );
    }
}
