/*
 * Shows one web page in a WebView built in code, with the title, background and URL passed as
 * extras by start. onCreate clears cookies and web storage in the background, clears the cache and
 * installs the clients, then applies the extras and loads the URL. Page events are forwarded to
 * overridable handle methods. A PageTimer starts for non-file URLs and is cancelled when the page
 * finishes, when progress reaches 100, or when the activity is destroyed.
 */
package com.pelsavio.entsecurity.common.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;

import app.support.BackgroundExecutor;
import tasks.PageTimer;

import java.util.Objects;

public class CommonWebview extends BaseTitleActivity {

    public WebView webView;
    public String url;
    public PageTimer timer = new PageTimer(this);

    public int titleResId = R.string.xdr_title;

    public static void clearWebDataAsync() {
        BackgroundExecutor.execute(() -> clearWebData());
    }

    /**
     * Errors are printed and swallowed. The null callbacks mean nothing is notified when removal
     * ends.
     */
    public static void clearWebData() {

        try {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            WebStorage.getInstance().deleteAllData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A backgroundResId of 0 still puts the extra, so onCreate falls back to the theme background.
     * A title id of 0 leaves the title untouched.
     */
    public static void start(Context context, int titleResId, int backgroundResId, String url) {

        Intent intent = new Intent(context, CommonWebview.class);
        intent.putExtra("EXTRA_TITLE_RES_ID", titleResId);
        intent.putExtra("EXTRA_BACKGROUND_RES_ID", backgroundResId);
        intent.putExtra("EXTRA_URL", url);

        context.startActivity(intent);
    }

    public static void startWithBackground(Context context, int titleResId, String url) {
        // Passes background id 0, which makes onCreate use the theme's main background colour.
        start(context, titleResId, 0, url);
    }

    public void loadUrl(String url) {

        // A null or empty URL loads nothing and starts no timer.
        if (!TextUtils.isEmpty(url)) {

            // Local file URLs skip the timer. Any other URL runs it with 5 * 60 * 1000 (300000)
            // until one of the cancel paths stops it.
            if (!url.startsWith("file:///"))
                timer.start(5 * 60 * 1000);

            webView.loadUrl(url);
        }
    }

    public void handlePageFinished(WebView webView, String url) {

        Log.debug("CommonWebview", "onPageFinished, " + webView.getProgress() + ", url: " + url);

        timer.cancel();
    }

    public void handlePageStarted(WebView view, String url, Bitmap favicon) {
        Log.debug("CommonWebview", "onPageStarted, " + view.getProgress() + ", url: " + url);
    }

    public void handleProgressChanged(WebView view, int newProgress) {
        if (newProgress >= 100) {
            timer.cancel();
        }
    }

    public void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Log.debug("CommonWebview", "onReceivedError errorCode: " + errorCode + ", description: " + description + ", view.canGoBack: " + view.canGoBack() + ", url: " + failingUrl);
    }

    /**
     * The method is final, so subclasses change behaviour through the handle methods rather than
     * by replacing the clients.
     */
    public final void setupWebClients() {

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                CommonWebview.this.handleProgressChanged(view, newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                CommonWebview.this.handlePageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CommonWebview.this.handlePageStarted(view, url, favicon);
            }

            // API versions prior to 23
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                CommonWebview.this.handleReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return CommonWebview.this.handleUrlOverride(webView, url);
            }
        });
    }

    public boolean handleUrlOverride(WebView view, String url) {
        Log.debug("CommonWebview", "shouldOverrideUrlLoading, " + view.getProgress() + ", url: " + url);
        // Returning false lets the WebView load every link itself.
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        setContentView(webView);

        clearWebDataAsync();

        // Make sure Javascript is enabled for WebView
        webView.getSettings().setJavaScriptEnabled(true);

        // Don't let the WebView save passwords
        webView.getSettings().setSavePassword(false);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Clear the cache so pages load fresh content
        webView.clearCache(true);

        // Important: Enable DOM Storage for WebView
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        setupWebClients();

        Intent intent = getIntent();

        // A missing extra gives 0, which keeps the title set by the base class.
        titleResId = intent.getIntExtra("EXTRA_TITLE_RES_ID", 0);

        if (titleResId > 0) {

            Objects.requireNonNull(getSupportActionBar()).setTitle(titleResId);

            setActionBarVisible(true);
        }

        // Without this extra the WebView keeps its default background.
        if (intent.hasExtra("EXTRA_BACKGROUND_RES_ID")) {

            int resId = intent.getIntExtra("EXTRA_BACKGROUND_RES_ID", 0);

            if (resId > 0)
                webView.setBackgroundColor(getColor(resId));

            else {
                // fall back to the theme's main background color
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(R.attr.main_bg_color, tv, true);
                webView.setBackgroundColor(tv.data);
            }
        }

        // Without EXTRA_URL the url field keeps any value it already has, and loadUrl skips a null
        // or empty one.
        if (intent.hasExtra("EXTRA_URL")) {
            url = intent.getStringExtra("EXTRA_URL");
        }

        loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
