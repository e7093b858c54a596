/*
 * Handles the server's reply to a token update. It stores a new SWG token and then asks the agent
 * to check whether to start the VPN.
 */
package app.token2;

import android.text.TextUtils;

import app.about.AppInfo;
import app.token.SaasNetApi;

import com.pelsavio.entsecurity.saas.ztsa.SwgAgent;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;

import org.json.JSONObject;

public class TokenUpdateListener implements SaasNetApi.ResponseCallback
{
    @Override
    public void onSuccess( String url, String redirect, JSONObject response )
    {
        // A null body, an empty or missing "token", or a token equal to the stored one all return
        // without doing anything. Only a changed token triggers a restart check.
        if ( response == null )
        {
            return;
        }
        // optString returns an empty string when the key is absent, so the empty check below
        // catches missing tokens.
        String token = response.optString( "token" );
        if ( TextUtils.isEmpty( token ) )
        {
            return;
        }
        if ( token.equals( ZtsaPreferences.getSwgToken() ) )
        {
            return;
        }
        ZtsaPreferences.setSwgToken( token );
        // Runs only after the new token is saved, so the check reads the updated value.
        SwgAgent.checkStartVpn( AppInfo.appContext, "token updated", true );
    }

    @Override
    public void onFailure()
    {

    }
}
