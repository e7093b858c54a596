/*
 * A web login activity. onCreate builds a login URL from the company id in the active token and
 * the stored user name, if any, and exits if there is no company id. When a page finishes on the
 * gateway host, it captures that page's cookies and injects script that passes the first pre
 * element's text to HtmlInterface.onHtml. onHtml parses that text as JSON, rejects a user who
 * differs from the stored one, otherwise stores the cookie, user and expiry, then starts ZTNP
 * and/or SWG according to the reason bits. The activity finishes in every case.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import app.core.AppPrefs;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.unified.helpers.StringHelper;

import java.util.Locale;

import org.json.JSONObject;

public class ZtnpWebView extends CommonWebview {

    /**
     * Bit flags: 1 starts ZTNP and 2 starts SWG, so 3 starts both.
     */
    public int reason = 0;
    public String cookie = null;

    @Override
    public void handlePageFinished(WebView view, String url) {
        // On the SAML page the timer is started with 300000 ms and the default page-finished
        // handling is skipped.
        if (url.contains("/sso/?SAMLRequest=")) {
            Log.debug("Ztsa.ZtnpWebView", "onPageFinished, " + view.getProgress() + ", url: " + url);
            timer.start(300000);
        }
        else {
            super.handlePageFinished(view, url);
        }
        int endOfScheme = url.indexOf("://");
        if (endOfScheme > 0) {
            String domain = url.substring(endOfScheme+3, url.indexOf("/", endOfScheme+3));
            if (domain.contains(".ztna.pelsavio.com")) {
                cookie = CookieManager.getInstance().getCookie(url);
                Log.info("Ztsa.ZtnpWebView", url +  "\n cookie received: " + !TextUtils.isEmpty(cookie));
                // The script reads the first pre element and calls onHtml through the "java_obj"
                // interface registered in onCreate.
                loadUrl("javascript:window.java_obj.onHtml(document.getElementsByTagName('pre')[0].innerHTML);");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.info("Ztsa.ZtnpWebView", "onCreate");
        super.onCreate(savedInstanceState);
        setActionBarVisible(false);
        final String cid = StringHelper.getJwtCid(AppPrefs.getActiveToken());
        if (TextUtils.isEmpty(cid)) {
            Log.error("Ztsa.ZtnpWebView", "No auth server or no clpId");
            finish();
            return;
        }
        // Defaults to 1 (ZTNP only) when the extra is missing.
        reason = getIntent().getIntExtra("EXTRA_REASON", 1);
        webView.addJavascriptInterface(new HtmlInterface(), "java_obj");
        String loginpath = "agentsvc/ext/v2/agent/login?company_id=%s";
        loginpath = String.format(Locale.ENGLISH, loginpath, cid);
        final String userName = ZtsaPreferences.getZtsaUser();
        if (!TextUtils.isEmpty(userName)) {
            // The user name is URL-encoded so that characters such as '&' or spaces do not break
            // the query.
            loginpath += String.format(Locale.ENGLISH,"&username=%s", Uri.encode(userName));
        }
        final String url = ZtnpResourceUpdater.buildUrl(loginpath);
        this.url = url;
        Log.debug("Ztsa.ZtnpWebView", "loading " + url);
        loadUrl(url);
    }

    public class HtmlInterface {

        @JavascriptInterface
        public void onHtml(String html) {
            try {
                Log.info("Ztsa.ZtnpWebView", "onHtml: \n" + html);
                if (!TextUtils.isEmpty(html)) {
                    // A parse failure is caught below. Missing fields default to "" and 0.
                    JSONObject loginData = new JSONObject(html);
                    String user = loginData.optString("user_id", "");
                    long expiration = loginData.optLong("expire_time", 0);
                    Log.info("Ztsa.ZtnpWebView", "user: " + user + ", expiration: " + expiration);
                    String lastUser = ZtsaPreferences.getZtsaUser();
                    // An empty stored user accepts anyone. A different user stores nothing,
                    // records error 90001 and starts nothing.
                    if (!TextUtils.isEmpty(lastUser) && !user.equals(lastUser)) {
                        Log.info("Ztsa.ZtnpWebView", "user mismatched, already logged in: " + lastUser + ", current: " + user);
                        ZtsaPreferences.setZtnpError(90001);
                    }
                    else {
                        ZtsaPreferences.setSwgCookie(cookie);
                        ZtsaPreferences.setZtnpCookie(cookie);
                        ZtsaPreferences.setLastUpdateTime(expiration);
                        ZtsaPreferences.setZtsaUser(user);
                        if ((reason & 1) > 0) {
                            Log.info("Ztsa.ZtnpWebView", "start ztnp ...");
                            ZtsaPreferences.setZtnpToken(null); // clear token
                            ZtnpAgent.startOrBind();
                        }
                        if ((reason & 2) > 0) {
                            Log.info("Ztsa.ZtnpWebView", "start swg by cookie ...");
                            SwgAgent.bindThenStart("login via webview");
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after success, after a mismatch, after an empty page and after a failure alike.
            finish();
        }
    }
}
