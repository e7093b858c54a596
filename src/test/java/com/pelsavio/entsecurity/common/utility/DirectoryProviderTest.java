package com.pelsavio.entsecurity.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts directory answers with the support directory and, for a matching name, the support contact. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryProviderTest {
    private static final String BASE = "content://com.pelsavio.entsecurity.DirectoryProvider/";

    private static Cursor query(String path, String... columns) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DirectoryProvider.class, "com.pelsavio.entsecurity.DirectoryProvider");
        return app.getContentResolver().query(Uri.parse(BASE + path), columns, null, null, null);
    }

    private static String only(Cursor c, String column) {
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void directoryRowAndContactLookupByName() {
        assertEquals("support", only(query("directories", "accountType", "displayName"), "accountType"));
        assertEquals("Acme Corp Support", only(query("contacts/filter/Support", "display_name", "email"), "display_name"));
        assertEquals("mobile@acme.example", only(query("data/emails/filter/micro", "email"), "email"));
        assertNull(query("contacts/filter/bob", "display_name"));
    }
}
