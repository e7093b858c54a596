package com.pelsavio.android.base.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app log's level filter (set from XdrApp/SettingsFragment) and its "TMMS-" tag prefix. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void resetLevel() {
        Log.setMinLevel(Log.LogLevel.v.ordinal());
    }

    @Test
    public void callsBelowTheMinimumLevelAreDroppedAndTagsArePrefixedOnce() {
        Log.setMinLevel(Log.LogLevel.i.ordinal());
        Log.debug("Scan", "dropped");
        Log.info("Scan", "kept");
        Log.error("TMMS-Scan", "failed");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("TMMS-Scan");
        assertEquals(2, items.size());
        assertEquals(android.util.Log.INFO, items.get(0).type);
        assertEquals("kept", items.get(0).msg);
        assertEquals(android.util.Log.ERROR, items.get(1).type);
    }
}
