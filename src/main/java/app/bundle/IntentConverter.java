/*
 * Turns an Android Intent into a readable string by delegating to the xlog library's intent
 * formatter.
 */
package app.bundle;

import android.content.Intent;

import com.elvishew.xlog.internal.util.ObjectToStringUtil;

public class IntentConverter implements Converter<Intent>
{
    @Override
    public String convert( Intent object )
    {
        return ObjectToStringUtil.intentToString( object );
    }
}
