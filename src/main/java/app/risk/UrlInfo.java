/*
 * Holds a parsed URL: the short and full forms, the host and port, and whether the port was given
 * explicitly.
 */
package app.risk;

import android.text.TextUtils;

public class UrlInfo
{
    public String url;
    public String fullUrl;
    public String host;
    public int port;
    public boolean specifiedPort = false;

    public boolean isIncomplete()
    {
        // A URL is incomplete when either URL string is null or empty. The host and port are not
        // checked.
        return TextUtils.isEmpty( url ) || TextUtils.isEmpty( fullUrl );
    }

    @Override
    public String toString()
    {
        return "url: " + url + ", fullUrl: " + fullUrl + ", port: " + port + ", specifiedPort: " + specifiedPort;
    }
}
