package com.pelsavio.dalvavan.server.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundle rules that the management commands build their replies on. */
@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {

    @Test
    public void putValueStoresTheFourTypesAndRefusesTheRest() {
        Bundle b = new Bundle();
        assertTrue(BundleUtils.putValue(b, "s", "text"));
        assertTrue(BundleUtils.putValue(b, "i", 7));
        assertTrue(BundleUtils.putValue(b, "f", 1.5f));
        assertTrue(BundleUtils.putValue(b, "b", true));
        assertEquals("text", b.getString("s"));
        assertEquals(7, b.getInt("i"));
        assertEquals(1.5f, b.getFloat("f"), 0f);
        assertTrue(b.getBoolean("b"));

        assertFalse(BundleUtils.putValue(b, "l", 5L));
        assertFalse(BundleUtils.putValue(b, "n", null));
        assertFalse(b.containsKey("l"));
        assertFalse(b.containsKey("n"));
    }

    @Test
    public void subBundleIsKeptInTheParent() {
        Bundle parent = new Bundle();
        Bundle sub = BundleUtils.getOrCreateBundle(parent, "QueryResponses");
        sub.putString("OSVersion", "15");
        assertSame(sub, BundleUtils.getOrCreateBundle(parent, "QueryResponses"));
        assertEquals("15", parent.getBundle("QueryResponses").getString("OSVersion"));
    }
}
