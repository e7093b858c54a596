/*
 * Creates new response callbacks for the SaaS network API, one for token fetches and one for token
 * updates. Each call returns a fresh instance.
 */
package app.token2;

import app.token.SaasNetApi;

import com.pelsavio.entsecurity.saas.ztsa.ZtsaConfigListener;

public class ListenerFactory
{
    public static SaasNetApi.ResponseCallback createTokenCallback()
    {
        return new ZtsaConfigListener();
    }

    public static SaasNetApi.ResponseCallback createTokenUpdateCallback()
    {
        return new TokenUpdateListener();
    }

}
