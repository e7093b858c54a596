/*
 * Hosts the app's main screen: a bottom navigation bar tied to a NavController, whose tabs are
 * pruned in onCreate according to the policy configuration. A static weak reference to the live
 * instance lets delayed background tasks confirm that the activity is still current and resumed
 * before they show anything. Launch and new intents go through handleIntent, which either
 * navigates to a requested tab or shows the license-expired dialog, and can also start the VPN or
 * open the permission list. Each resume refreshes policy in the background and schedules an email
 * prompt and a legacy-package uninstall prompt. The three dialogs are kept in fields so they can
 * be replaced and dismissed in onDestroy.
 */
package com.pelsavio.entsecurity.common.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.permission.PermissionListActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.zenderen.AppListUtil;
import app.zenderen.PackageUtil;

import app.about.AppInfo;
import app.about.DeviceUtils;

import agent.core.AppSettings;

import app.support.BackgroundExecutor;

import app.permission.ConfigKeys;

public class MainActivity extends BaseLightDarkActivity {
    /**
     * Weak, so the static field does not keep a destroyed activity alive. Delayed tasks read it
     * through getInstance to check that the activity is still the current one.
     */
    public static WeakReference<MainActivity> instance;
    public BottomNavigationView bottomNav;
    public NavController navController;

    public AlertDialog licenseDialog = null;
    public AlertDialog emailDialog = null;
    public AlertDialog legacyDialog = null;

    /**
     * Returns null before onCreate has run, after onDestroy, and once the activity has been
     * collected.
     */
    public static MainActivity getInstance() {
        if (instance == null) return null;
        return instance.get();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the license is invalid, Back closes the activity and consumes the key instead of
        // navigating back through the fragments.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!AppSettings.sLicenseManager.isValid()) {
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info("MainActivity", "onCreate: " + PreferenceStore.getDebugInfo());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.nav_view);

        setActionBarVisible(false);

        instance = new WeakReference<>(this);

        getColorStateList(R.color.navi_color);
        // A null tint list keeps the menu icons in their own colors instead of tinting them.
        bottomNav.setItemIconTintList(null);
        bottomNav.setOnNavigationItemReselectedListener(MainActivity::onNavItemReselected);

        // Keep only the tabs of the enabled features.
        if (AppSettings.sPolicyConfig.isProtectionEnabled() || AppInfo.debugMode) {
            if (AppSettings.sPolicyConfig.isSecureAccessEnabled()) {
                bottomNav.getMenu().removeItem(R.id.navigation_wtp);
            } else {
                bottomNav.getMenu().removeItem(R.id.navigation_secure_access);
            }
        } else {
            bottomNav.getMenu().removeItem(R.id.navigation_wtp);
            bottomNav.getMenu().removeItem(R.id.navigation_secure_access);
        }

        // These four destinations are treated as top level, so the action bar shows no Up arrow on
        // them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_security, R.id.navigation_secure_access, R.id.navigation_wtp, R.id.navigation_settings).build();

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        navController.addOnDestinationChangedListener(MainActivity::onDestinationChangedLog);

        // This will setup App-Bar with Nav_Graph.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // This will setup Nav-View with Nav_Graph.
        NavigationUI.setupWithNavController(bottomNav, navController);

        // Refreshes policy here on the main thread, while onResume later refreshes it on the
        // background executor.
        AppSettings.sPolicyConfig.refresh(this);

        // Handles the launching intent; intents that arrive later come through onNewIntent.
        handleIntent(getIntent());
    }

    public static void onNavItemReselected(MenuItem item) {
        Log.info("MainActivity", "onNavigationItemReselected: " + item.toString());
    }

    public static void onDestinationChangedLog(NavController controller, NavDestination destination, Bundle arguments) {
        Log.debug("MainActivity", "onDestinationChanged: " + destination.toString());
        Log.debug("MainActivity", "onDestinationChanged: " + arguments);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("MainActivity", "onDestroy");
        // Clearing the static reference makes pending delayed prompts find no instance and do
        // nothing. The dialogs are dismissed so that none outlives the activity's window.
        if (instance != null) {
            instance.clear();
        }
        instance = null;
        dismissQuietly(licenseDialog);
        licenseDialog = null;
        dismissQuietly(emailDialog);
        emailDialog = null;
        dismissQuietly(legacyDialog);
        legacyDialog = null;
    }

    /**
     * Handles the navigation target, VPN start and permission list extras of the intent.
     *
     * @param intent Intent for launching the activity
     */
    public void handleIntent(Intent intent) {
        try {
            // A missing or non-positive EXTRA_NAV_ID falls through to the license dialog. A
            // positive one pops the current destination first, so the target replaces it rather
            // than stacking on top.
            final int targetNavId = intent.getIntExtra("EXTRA_NAV_ID", 0);
            Log.info("MainActivity", "handleIntent: " + targetNavId);

            if (navController != null && targetNavId > 0) {
                navController.popBackStack();
                navController.navigate(targetNavId);
            } else {
                showLicenseExpiredDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each extra is handled in its own try block, so a failure in navigation or VPN start does
        // not stop the later extras.
        try {
            final boolean startVpn = intent.getBooleanExtra("EXTRA_START_VPN", false);
            Log.warn("MainActivity", "handleIntent, startVpn: " + startVpn);
            if (startVpn) {
                // Starts the VPN for a copy of the supported app list, with this activity as the
                // context.
                VpnUtil.startVpn(new ArrayList<>(VpnUtil.getSupportedApps(this)), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final boolean showPermissions = intent.getBooleanExtra("EXTRA_SHOW_PERMISSION_LIST", false);
            if (showPermissions) {
                Intent newIntent = new Intent(this, PermissionListActivity.class);
                newIntent.putExtra("EXTRA_AUTO_START", false);
                startActivity(newIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.info("MainActivity", "onNewIntent: " + intent.toString());

        handleIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.info("MainActivity", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.info("MainActivity", "onResume: " + PreferenceStore.getDebugInfo());

        // Hides the bottom tabs while the license is invalid, so the user cannot switch tabs.
        bottomNav.setVisibility(AppSettings.sLicenseManager.isValid() ? View.VISIBLE : View.GONE);

        // Refreshes policy off the main thread on each resume; the two prompts are then scheduled
        // to run after short delays.
        BackgroundExecutor.execute(() -> {
            refreshLicenseState(this);
        });

        scheduleEmailPrompt();
        scheduleLegacyCheck();
    }

    public static void refreshLicenseState(MainActivity activity) {
        AppSettings.sPolicyConfig.refresh(activity);
    }

    private void onEmailSubmit(EditText editEmail, AlertDialog dialog, View v) {
        String email = editEmail.getText().toString();
        // An invalid address keeps the dialog open and marks the field with an error. A valid one
        // is stored and triggers a policy refresh before the dialog closes.
        if (StringHelper.isValidEmail(email)) {
            FirebaseTracker.logAction(FirebaseTracker.Action.EV_Enter_Email_Completed);
            PreferenceStore.setEmail(email);
            AppSettings.sPolicyConfig.refresh(AppInfo.appContext);
            dialog.dismiss();
        } else {
            editEmail.setError(getString(R.string.invalid_username));
        }
    }

    /**
     * Enter submits the same way the positive button does; returning false leaves the key to the
     * dialog's default handling.
     */
    public static boolean onEmailDialogKey(View.OnClickListener setupOkListener, View dlgView, DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            setupOkListener.onClick(dlgView);
        }
        return false;
    }

    public final void showLicenseExpiredDialog() {
        // When the license is activated and valid, any existing dialog is cleared. Otherwise a
        // dialog is created unless one is already showing, so repeated calls from handleIntent do
        // not stack copies.
        try {
            if (AppSettings.sLicenseManager.isActivated() && AppSettings.sLicenseManager.isValid()) {
                dismissQuietly(licenseDialog);
                licenseDialog = null;
                return;
            }
            if (licenseDialog != null && licenseDialog.isShowing()) return;
            licenseDialog = createAlertDialogBuilder()
                    .setTitle(R.string.license_expired)
                    .setMessage(R.string.license_expired_desc)
                    .setNegativeButton(R.string.dismiss, MainActivity::dismissDialog)
                    .create();
            styleDialog(licenseDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    public final void scheduleEmailPrompt() {
        // Skips scheduling while the email dialog is already up; otherwise the check runs later
        // through BackgroundExecutor.runDelayed.
        if (emailDialog != null && emailDialog.isShowing()) return;
        BackgroundExecutor.runDelayed(500, this::promptEmailIfNeeded);
    }

    private void promptEmailIfNeeded() {
        try {
            // Reads the static instance rather than this, so it does nothing once the activity is
            // destroyed or no longer resumed. The dialog appears only if the user chose to enter
            // the email later and no valid email is stored.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().isUiResumed()) {
                if (PreferenceStore.isInputEmailLater() && !StringHelper.isValidEmail(PreferenceStore.getEmail())) {
                    showEmailInputDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void scheduleLegacyCheck() {
        // When the dialog is already showing, it is only closed if the legacy package has since
        // disappeared, for example after the user uninstalled it and came back.
        if (legacyDialog != null && legacyDialog.isShowing()) {
            if (!isLegacyPackageInstalled()) {
                dismissQuietly(legacyDialog);
            }
            return;
        }
        Log.debug("MainActivity", "isMigratedLegacy: " + PreferenceStore.isMigratedLegacy());
        // With no legacy migration recorded there is no prompt, and any old dialog is closed.
        if (!PreferenceStore.isMigratedLegacy()) {
            dismissQuietly(legacyDialog);
            return;
        }
        BackgroundExecutor.runDelayed(300, this::showLegacyUninstallDialog);
    }

    private void showLegacyUninstallDialog() {
        // Returns early unless this exact activity is still the registered instance and is
        // resumed, because the task runs after a delay.
        if (MainActivity.getInstance() != this || !isUiResumed()) return;
        final String legacyPkgName = AppSettings.sUnifiedAgent.getPackageName();
        if (!TextUtils.isEmpty(legacyPkgName) && PackageUtil.isPackageInstalled(this, legacyPkgName)) {
            Log.info("MainActivity", "Legacy pkg found: " + legacyPkgName);
            // The dialog is not cancelable and does not close on outside touches, so the positive
            // button is the only way to leave it apart from the checks in scheduleLegacyCheck.
            legacyDialog = createAlertDialogBuilder()
                    .setTitle(R.string.uninstall_legacy_title)
                    .setMessage(R.string.uninstall_legacy_desc)
                    .setPositiveButton(R.string.continue2, (d, w) -> uninstallLegacyPackage(legacyPkgName, d, w))
                    .setCancelable(false)
                    .create();
            legacyDialog.setCanceledOnTouchOutside(false);
            styleDialog(legacyDialog);
            FirebaseTracker.logAction(FirebaseTracker.Action.EV_UninstallOldWF_Popup);
        } else {
            dismissQuietly(legacyDialog);
        }
    }

    public final boolean isLegacyPackageInstalled() {
        final String legacyPkgName = AppSettings.sUnifiedAgent.getPackageName();
        // An empty package name counts as not installed.
        return !TextUtils.isEmpty(legacyPkgName) && PackageUtil.isPackageInstalled(this, legacyPkgName);
    }

    /**
     * Exceptions from dismiss are logged and swallowed; callers clear their own field where
     * needed.
     */
    public final void dismissQuietly(AlertDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uninstallLegacyPackage(String legacyPkgName, DialogInterface d, int w) {
        d.dismiss();
        FirebaseTracker.logAction(FirebaseTracker.Action.EV_UninstallOldWF_Click);
        // Uses the AppListUtil uninstall flow when canUninstall allows it, and otherwise falls
        // back to DeviceUtils.removeApp.
        if (AppListUtil.canUninstall(this, legacyPkgName)) {
            AppListUtil.uninstall(this, legacyPkgName);
        } else {
            DeviceUtils.removeApp(getApplicationContext(), legacyPkgName, -1, false);
        }
    }

    public final void showEmailInputDialog() {
        View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_input_email, null);
        EditText editEmail = dlgView.findViewById(R.id.edit_email);
        AlertDialog dialog = createAlertDialogBuilder()
                .setTitle(R.string.enter_your_email)
                .setView(dlgView)
                .setPositiveButton(R.string.continue2, null)
                .setCancelable(true)
                .create();
        AlertDialog.OnKeyListener onKeyListener;
        dialog.setCanceledOnTouchOutside(false);
        View.OnClickListener setupOkListener = (v) -> onEmailSubmit(editEmail, dialog, v);

        onKeyListener = (d, keyCode, event) -> onEmailDialogKey(setupOkListener, dlgView, d, keyCode, event);

        dialog.setOnKeyListener(onKeyListener);

        // Any earlier email dialog is dismissed before the new one replaces it in the field.
        dismissQuietly(emailDialog);
        emailDialog = dialog;

        styleDialogWithListener(dialog, setupOkListener);

        FirebaseTracker.logAction(FirebaseTracker.Action.EV_Enter_Email_Popup);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info("MainActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // A false return from onVpnResult is logged as a VPN start failure, together with the
        // result code.
        if (VpnUtil.onVpnResult(this, requestCode, resultCode)) {
            Log.info("MainActivity", "onVpnDataCallback");
        } else {
            Log.warn("MainActivity", "Failed to start VPN service, result: " + resultCode);
        }
    }
}
