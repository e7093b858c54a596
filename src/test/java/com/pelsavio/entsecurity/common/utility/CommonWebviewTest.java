package com.pelsavio.entsecurity.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.entsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The web view screen (Help, third-party licences) opens its URL with JavaScript on, and gives up after five minutes without the page. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CommonWebview open(String url) {
        // As Settings' Help row and About's licence link call it, from their screen.
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        CommonWebview.startWithBackground(caller, R.string.help, url);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(CommonWebview.class, intent).setup().get();
    }

    @Test
    public void opensItsUrlAndClosesWhenThePageNeverLoads() {
        CommonWebview help = open("https://help.test/help");
        assertEquals("https://help.test/help", shadowOf(help.webView).getLastLoadedUrl());
        assertTrue(help.webView.getSettings().getJavaScriptEnabled());
        assertEquals(app.getString(R.string.help), help.getSupportActionBar().getTitle().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(help.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(help.isFinishing());
    }
}
