/*
 * Serves the app's bundled assets read-only through a content URI. openAssetFile maps the URI path
 * to an asset name and getType guesses a MIME type from the extension. Every query and write
 * method throws.
 */
package com.pelsavio.dalvavan.server.foundation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.pelsavio.android.base.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AppContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        // The extension is everything after the last '.', lowercased, so "/web/App.JS" gives "js"
        // and "text/javascript". A path with no dot makes lastIndexOf return -1, so the whole path
        // is taken and the result is "unknown".
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        Log.verbose("WebClient", "Extension: " + path + " => " + ext);
        if (ext.equals("htm") || ext.equals("html"))
            return "text/html";
        if (ext.equals("js"))
            return "text/javascript";
        if (ext.equals("css"))
            return "text/css";
        if (ext.equals("json"))
            return "text/json";
        if (ext.equals("png"))
            return "image/png";
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return "image/jpeg";
        return "unknown";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Dropping the leading slash turns "/www/index.html" into the asset name "www/index.html".
        String fileName = uri.getPath().substring(1); // No '/'
        try {
            AssetFileDescriptor descriptor = getContext().getAssets().openFd(fileName);
            return descriptor;
        } catch (IOException exception) {
            exception.printStackTrace();
            // FileNotFoundException is itself an IOException, so it lands here too. The rethrown
            // exception carries no message, and only the printed stack trace shows the cause.
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
