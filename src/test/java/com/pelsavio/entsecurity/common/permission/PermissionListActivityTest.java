package com.pelsavio.entsecurity.common.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelsavio.entsecurity.common.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The auto-started permission list asks for what is missing and opens the main screen once it closes. */
@RunWith(RobolectricTestRunner.class)
public class PermissionListActivityTest {

    private static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void aRotatedListNeitherAsksAgainNorOpensTheMainScreenUntilItCloses() {
        ActivityController<PermissionListActivity> list = Robolectric.buildActivity(PermissionListActivity.class,
                new Intent().putExtra("EXTRA_AUTO_START", true)).setup();
        assertEquals(List.of(SystemActionActivity.class.getName()), started());

        list.recreate();
        assertEquals(List.of(), started());

        list.get().finish();
        list.pause().stop().destroy();
        assertEquals(List.of(MainActivity.class.getName()), started());
    }
}
