/*
 * Serves a read-only contacts directory that holds a single fixed support contact. onCreate
 * registers URI patterns under one authority, each mapped to an integer code. query matches the
 * URI and answers the directory listing (code 0) with one row describing the directory. Filter and
 * lookup codes get one contact row only when the key taken from the path contains one of three
 * fixed words. Every other case returns null, as does any exception, and insert, delete and update
 * throw UnsupportedOperationException.
 */
package com.pelsavio.entsecurity.common.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.R
import java.util.Arrays
import java.util.Locale

class DirectoryProvider : ContentProvider() {
    companion object {
        const val TAG = "DirectoryProvider"
    }

    /**
     * Built with NO_MATCH, so an unregistered URI matches -1 and falls through query to null.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    override fun onCreate(): Boolean {
        Log.error(TAG, "onCreate")
        val packageName = "com.pelsavio.entsecurity.DirectoryProvider"
        // query reads these codes by number; 2, 3, 5 and 7 are registered, but query assigns them
        // no key index, so they return null.
        uriMatcher.addURI(packageName, "directories", 0)
        uriMatcher.addURI(packageName, "contacts/filter/*", 1)
        uriMatcher.addURI(packageName, "contacts/lookup/*/entities", 2)
        uriMatcher.addURI(packageName, "contacts/lookup/*/#/entities", 3)
        uriMatcher.addURI(packageName, "data/emails/filter/*", 4)
        uriMatcher.addURI(packageName, "data/emails/lookup/*", 8)
        uriMatcher.addURI(packageName, "data/phones/filter/*", 5)
        uriMatcher.addURI(packageName, "phone_lookup/*", 6)
        uriMatcher.addURI(packageName, "data/callables/filter/*", 7)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        Log.debug(TAG, "query")
        Log.debug(TAG, "uri: $uri")
        Log.debug(TAG, "uri.getPath(): " + uri.path)
        if (projection != null) {
            Log.debug(TAG, "projection: " + Arrays.toString(projection))
        }
        Log.debug(TAG, "selection: $selection")
        if (projection != null) {
            Log.debug(TAG, "selectionArgs: " + Arrays.toString(selectionArgs))
        }
        Log.debug(TAG, "sortOrder: $sortOrder")
        try {
            val match = uriMatcher.match(uri)
            Log.debug(TAG, "match: $match")
            val cursor = MatrixCursor(projection)
            when (match) {
                0 -> {
                    // One row; the values depend only on column names the caller asks for, in the
                    // caller's order, and unlisted names get null. typeResourceId carries the
                    // app-name string resource id rather than text.
                    if (projection != null) {
                        val matrixRow = ArrayList<Any?>(projection.size)
                        for (column in projection) {
                            var value: Any? = null
                            when (column) {
                                "displayName" -> value = "Acme Corp Support"
                                "typeResourceId" -> value = R.string.app_name
                                "accountType" -> value = "support"
                                "accountName" -> value = "Acme Corp"
                                "exportSupport" -> value = 1
                                "shortcutSupport" -> value = 0
                            }
                            matrixRow.add(value)
                        }
                        cursor.addRow(matrixRow)
                    }
                    return cursor
                }
                else -> {
                    // Index of the path segment that holds the filter key
                    var columnIndex = 0
                    when (match) {
                        1 -> columnIndex = 2
                        8 -> columnIndex = 3
                        6 -> columnIndex = 1
                        4 -> columnIndex = 3
                    }
                    if (columnIndex > 0) {
                        // Lowercasing with a fixed English locale makes the word test
                        // case-insensitive whatever the device locale is; for example "SUPPORT
                        // desk" becomes "support desk" and matches.
                        val filter = uri.pathSegments[columnIndex].lowercase(Locale.ENGLISH)
                        Log.debug(TAG, "filter key: $filter")
                        // Any key that contains one of the three words as a substring gets the
                        // same single contact. Other keys fall through to the final null, not an
                        // empty cursor.
                        if (filter.contains("trend") || filter.contains("micro") || filter.contains("support")) {
                            if (projection != null) {
                                val matrixRow = ArrayList<Any?>(projection.size)
                                for (column in projection) {
                                    var value: Any? = null
                                    // Id-like columns and contact_presence are 0, type and
                                    // has_email are 1, and requested columns not listed get null.
                                    when (column) {
                                        "_id", "contact_id", "data_id", "has_phone_number", "contact_presence" -> value = 0
                                        "display_name", "label" -> value = "Acme Corp Support"
                                        "type" -> value = 1
                                        "has_email" -> value = 1
                                        "email" -> value = "mobile@acme.example"
                                        "title" -> value = "Support"
                                        "link" -> value = "www.acme.example"
                                        "company" -> value = "Acme Corp"
                                        "contact_status" -> value = "mobile@acme.example"
                                        "accountType" -> value = "support"
                                        "accountName" -> value = "Acme Corp"
                                    }
                                    matrixRow.add(value)
                                }
                                cursor.addRow(matrixRow)
                            }
                            return cursor
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while matching or building rows is printed, and query then returns
            // null.
            e.printStackTrace()
        }
        return null
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        Log.debug(TAG, "getType: $uri")
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }
}
