/*
 * Stores the app's Application in the shared AppContextHolder and initializes it from a content
 * provider's onCreate, which Android runs when the app process starts. Both return paths give
 * true, so the provider stays registered.
 */
package com.pelsavio.ztnpClient;

import android.app.Application;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.context.AppContextHolder;

import com.elvishew.xlog.XLog;

public class UtilsFileProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        final Application app = (Application) getContext().getApplicationContext();
        if (app == null) {
            Log.e("ZTSA_UTILS", "app is null");
            return true;
        }

        // Only the first registration logs the agent version; a different Application replaces the
        // stored one, and every branch re-runs initialize.
        if (AppContextHolder.application == null) {
            AppContextHolder.application = app;
            AppContextHolder.initialize();
            XLog.i("ztsa android agent version: 2.4.3.72");
        } else if (!AppContextHolder.application.equals(app)) {
            AppContextHolder.application = app;
            AppContextHolder.initialize();
        } else {
            AppContextHolder.initialize();
        }
        return true;
    }
}
