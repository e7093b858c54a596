package com.pelsavio.entsecurity.common.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.support.LogHistoryActivity;
import com.pelsavio.entsecurity.common.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Settings tab, opened the way the app's notifications open it, and its rows' screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                return item.findViewById(R.id.ly_body);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("EXTRA_NAV_ID", R.id.navigation_settings)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView section = main.findViewById(R.id.rv_settings_0);
        assertNotNull(section);
        section.measure(0, 0);
        section.layout(0, 0, 1000, 2000);

        row(section, main.getString(R.string.about)).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(section, main.getString(R.string.log_history)).performClick();
        assertEquals(LogHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
