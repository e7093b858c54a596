/*
 * Base activity that applies a light or dark theme, requests runtime permissions, styles dialogs
 * and snackbars, and reports earlier crashes. The theme comes from getThemeMode, where a stored UI
 * mode above zero overrides the system night-mode bits. onConfigurationChanged recreates the
 * activity only when no override is stored. requestPermissionsWithRationale sends requests with
 * code 9876, and onRequestPermissionsResult records each answer under that code, so the stored
 * flag that decides the rationale case is set only after a request has returned. The resumed field
 * follows onResume and onPause.
 */
package com.pelsavio.entsecurity.common.utility;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.support.ConfirmUploadLog;
import com.pelsavio.unified.helpers.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import app.zenderen.AndroidUtils;

import app.about.AppInfo;

import support.LogCollectionController;

import app.support.BackgroundExecutor;

public class BaseLightDarkActivity extends AppCompatActivity {

    public boolean resumed = true;

    /**
     * Runs on a background thread through checkCrashInBackground, since it sleeps. It gathers
     * every tab whose crash flag is set into a space-separated list, for example two crashed tabs
     * A and B give "A B ". It then collects logs across a sleep(1000) pause and asks for upload
     * confirmation with that list. Finally it clears every flag still found set, so the same crash
     * is not reported twice.
     */
    private void reportCrashes() {

        final StringBuilder builder = new StringBuilder();

        Log.debug("start checking self progresses crash...");

        for(String tabName : AppInfo.tabNames) {

            boolean crashed = PreferenceStore.isCrashed(tabName);

            if(crashed) {

                Log.error("Crash detected: " + tabName );

                builder.append(tabName).append(" ");
            }
        }

        // An empty builder means no tab crashed, so no logs are collected and no confirmation is
        // shown.
        if(builder.length() > 0) {

            LogCollectionController.startCollection(getApplicationContext(), false, true);

            AndroidUtils.sleep(1000);

            LogCollectionController.stopCollection(getApplicationContext(), true);

            ConfirmUploadLog.start(getApplicationContext(), builder.toString(), false);
        }

        for(String tabName : AppInfo.tabNames) {

            boolean crashed = PreferenceStore.isCrashed(tabName);

            if(crashed)
                PreferenceStore.setCrashed(tabName, false);
        }

        Log.debug("completed checking self progresses crash.");
    }

    /**
     * Only the close action does anything, and it finishes the activity; other action ids are
     * ignored.
     */
    private void handleSnackbarAction(int actionStrId, View view) {

        if (actionStrId == R.string.close) {
            finish();
        }
    }

    /**
     * Exceptions thrown while queueing the task are printed and swallowed. Exceptions from
     * reportCrashes itself happen on the executor's thread and are not caught here.
     */
    public void checkCrashInBackground() {

        try {

            BackgroundExecutor.execute(() -> BaseLightDarkActivity.this.reportCrashes());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public AlertDialog.Builder createAlertDialogBuilder() {
        return new AlertDialog.Builder(this, R.style.LightDarkAlert);
    }

    /**
     * Returns the permissions not yet granted, in input order. An empty input, or one where every
     * permission is granted, gives an empty array.
     */
    public String[] filterUngrantedPermissions(String[] permissions) {

        List<String> result = new ArrayList<>();

        for(String p : permissions)
            if(!isPermissionGranted(p))
                result.add(p);

        return result.toArray(new String[0]);
    }

    /**
     * A stored mode above zero wins. Otherwise only the night bits of the system uiMode are
     * returned, which isDarkMode compares with UI_MODE_NIGHT_YES.
     */
    public int getThemeMode() {

        int uiMode = PreferenceStore.getUiMode();
        if(uiMode > 0)
            return uiMode;

        return getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public boolean isDarkMode() {
        return getThemeMode() == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isUiResumed() { return this.resumed; }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if(PreferenceStore.getUiMode() > 0) {
            return; // user override night mode
        }

        int newUiMode = newConfig.uiMode;

        // restart activity as new night mode changed
        recreate();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Subclasses call setContentView only after this returns, so their views inflate with the
        // chosen theme.
        setTheme(isDarkMode() ? R.style.DarkTheme : R.style.LightTheme);

        setActionBarVisible(false);

        Log.debug("" + "lock_orientation: " + getResources().getBoolean(R.bool.lock_orientation));

        // Locking comes from a boolean resource, so it can differ by resource qualifier. A failure
        // to set the orientation is printed and ignored.
        if(getResources().getBoolean(R.bool.lock_orientation)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // 9876 is the code passed by requestPermissionsWithRationale; results for any other code
        // get the default handling.
        if(requestCode != 9876) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        for(int i = 0; i < permissions.length; i++) {

            String p = permissions[i];

            Log.error("setPermissionRequested: " + p);

            // Marks the permission as asked once, which requestPermissionsWithRationale reads
            // later. grantResults is indexed in step with permissions.
            PreferenceStore.setFlagTrue(p);

            agent.core.AppSettings.sPolicyConfig.setPermissionGranted(p, grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        resumed = true;
    }

    /**
     * Returns true, without requesting anything, when any permission was asked before and the
     * system no longer offers a rationale for it. The caller is then left to show its own
     * explanation. Otherwise it sends the whole array in one request and returns false.
     */
    public boolean requestPermissionsWithRationale(String[] permissions) {

        boolean showRationale = false;

        for(String p : permissions) {

            Log.error( "requested " + p + " : " + PreferenceStore.getFlag(p));

            // a permission requested before that shows no rationale is treated as denied for good
            if(PreferenceStore.getFlag(p) && !ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                showRationale = true;
                break;
            }
        }

        if(!showRationale)
            ActivityCompat.requestPermissions(this, permissions, 9876);

        return showRationale;
    }

    public void setActionBarVisible(boolean visible) {

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(!visible)
                actionBar.hide();
            else
                actionBar.show();
        }
    }

    public void showDialog(AlertDialog.Builder builder) {

        AlertDialog dlg = builder.create();
        dlg.show();

        styleDialog(dlg);
    }

    /**
     * The dialog has to be shown before getButton can return its buttons, so this method shows it
     * itself. The dialog needs a positive button, whose text is recoloured; the parent panel, if
     * found, gets the item background.
     */
    public void styleDialog(AlertDialog dlg) {

        dlg.show();

        int color = getResources().getColor(R.color.dialog_button);

        Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(color);

        View view = dlg.getDelegate().findViewById(R.id.parentPanel);
        if(view != null)
            view.setBackgroundResource(R.drawable.ic_item_bg_full);
    }

    /**
     * Setting the positive button's listener after show replaces the default handler, so a click
     * no longer dismisses the dialog by itself and the listener decides.
     */
    public void styleDialogWithListener(AlertDialog dlg, View.OnClickListener listener) {
        styleDialog(dlg);
        Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(listener);
    }

    public void showSnackbar(View view, int messageResId, int actionResId) {
        String message = getString(messageResId);
        showSnackbarWithAction(view, message, actionResId);
    }

    /**
     * An actionResId of zero or below gives a long snackbar with no action. A positive id keeps
     * the snackbar up until it is dismissed or its action is tapped, and the tap is routed to
     * handleSnackbarAction.
     */
    public void showSnackbarWithAction(View view, String message, int actionResId) {

        String actionStr = null;
        if(actionResId > 0)
            actionStr = getString(actionResId);

        Snackbar snackbar = Snackbar.make(view, message, actionResId > 0 ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

        View.OnClickListener listener = null;
        if(!TextUtils.isEmpty(actionStr))
            listener = (View view1) -> handleSnackbarAction(actionResId, view1);

        snackbar.setAction(actionStr, listener);

        snackbar.show();
    }

}
