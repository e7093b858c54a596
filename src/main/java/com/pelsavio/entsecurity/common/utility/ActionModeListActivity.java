/*
 * Adds action-mode bookkeeping to a list screen: an ActionMode handle with an active flag, a set
 * of selected items, and a Handler whose pending work is dropped in onDestroy. While
 * actionModeActive is true, Back ends the mode and redraws the list instead of leaving the screen.
 */
package com.pelsavio.entsecurity.common.utility;

import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;

import com.pelsavio.android.base.util.Log;

import java.util.HashSet;

public abstract class ActionModeListActivity<T> extends BaseListActivity<T> {

    public boolean actionModeActive = false;
    public ActionMode actionMode = null;
    public final Handler handler = new Handler();
    public final HashSet<T> selectedItems = new HashSet<>();
    public boolean selectionEnabled = true;

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            // Clearing the field makes a second call do nothing.
            actionMode = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && actionModeActive) {
            finishActionMode();
            getAdapter().notifyDataSetChanged();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {

        Log.debug("ActionModeListActivity", "onResume()");

        super.onResume();

        // The options menu is rebuilt on every resume.
        invalidateOptionsMenu();
    }
}
