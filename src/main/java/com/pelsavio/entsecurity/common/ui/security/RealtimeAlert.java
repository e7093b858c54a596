/*
 * Shows a realtime-scan alert for one flagged app or file and lets the user remove it or dismiss
 * it. showAlert is the entry point: on API 29 and later without overlay permission it posts a
 * notification that opens MainActivity, and otherwise it starts this activity with the detection
 * details as intent extras. onCreate copies those extras into the public fields through
 * readExtras, fills the layout and wires the two buttons. onResume then closes the alert once
 * isDeleted reports the target gone, so a removal started from the Remove button ends the alert
 * when the user returns.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;

import app.support.NotificationHelper;

import java.io.File;

import app.scan2.ThreatClassifier;

import app.about.AppInfo;
import app.about.DeviceUtils;

public class RealtimeAlert extends Activity {
    /**
     * Filled by readExtras; isDeleted treats a value starting with "/" as a file path and anything
     * else as a package name, so it must be non-null by onResume.
     */
    public String packageName = null;
    public String virusName = null;
    public String appName = null;
    public String historyId = null;
    public boolean highPrivacy = false;

    private void onCancelClick(View view) {
        finish();
    }

    private void onRemoveClick(View view) {
        removeApp();
    }

    /**
     * The extra keys written here must match those read back in readExtras; the notification path
     * carries none of them, only the security navigation id.
     */
    public static void showAlert(Context context, String virusName, String appName, String packageName, boolean highPrivacy, String historyId)
    {
        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(AppInfo.appContext)) {
            // The summary comes from the threat name, else from the high-privacy label, and with
            // neither no notification is posted. Example: appName "Foo" with virusName "X" gives
            // "Foo: X".
            String summary = "";
            if (!TextUtils.isEmpty(virusName)) {
                summary = appName + ": " + virusName;
            } else if (highPrivacy) {
                summary = appName + ": " + context.getString(R.string.high_privacy);
            } else {
                return;
            }
            Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("EXTRA_NAV_ID", R.id.navigation_security);
            NotificationHelper.showNotification(context, "NTF_CHANNEL_MSG",
                    40030, notificationIntent,
                    context.getString(R.string.advice_scan_results_title),
                    summary);

        } else {
            Intent intent = new Intent(context, RealtimeAlert.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("MalwareVirusName", virusName);
            intent.putExtra("MalwareHistoryId", historyId);
            intent.putExtra("MalwareAppName", appName);
            intent.putExtra("MalwarePackageName", packageName);
            intent.putExtra("HighPrivacy", highPrivacy);
            context.startActivity(intent);
        }
    }

    /**
     * A path counts as deleted when the file no longer exists, a package when the lookup returns
     * null or throws NameNotFoundException; any other exception leaves the result false, so the
     * alert stays open.
     */
    public final boolean isDeleted() {
        boolean isDeleted = false;
        if (this.packageName.startsWith("/")) {
            isDeleted = !new File(this.packageName).exists();
        } else {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(this.packageName, 4);
                if (packageInfo == null) {
                    isDeleted = true;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                isDeleted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.debug("RealtimeAlert", "isDeletedFlg = " + isDeleted);
        return isDeleted;
    }

    /**
     * Remove app
     */
    public final void removeApp() {
        // Passes 3 for high-privacy alerts and -1 otherwise; the alert is not closed here but by
        // onResume once isDeleted turns true.
        DeviceUtils.removeApp(this, this.packageName, this.highPrivacy ? 3 : -1, true);
    }

    /**
     * A missing string extra yields null and a missing HighPrivacy extra yields false.
     */
    public final void readExtras() {
        Intent mIntent = getIntent();
        appName = mIntent.getStringExtra("MalwareAppName");
        virusName = mIntent.getStringExtra("MalwareVirusName");
        packageName = mIntent.getStringExtra("MalwarePackageName");
        historyId = mIntent.getStringExtra("MalwareHistoryId");
        highPrivacy = mIntent.getBooleanExtra("HighPrivacy", false);
    }

    @Override
    public void onConfigurationChanged( @NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_realtime_alert);
        final TextView appNameView = findViewById(R.id.tv_app_name);
        final View cancelButton = findViewById(R.id.dialog_btn_cancel);
        final View removeButton = findViewById(R.id.btn_realtime_remove);
        final TextView threatDesc = findViewById(R.id.tv_threat_desc);
        final TextView uninstallSuggest = findViewById(R.id.tv_uninstall_suggest);

        // Must run before the checks below, which read the fields it sets.
        readExtras();

        cancelButton.setOnClickListener(this::onCancelClick);
        removeButton.setOnClickListener(this::onRemoveClick);

        if (ThreatClassifier.isPuaLabel(this.virusName)) {
            threatDesc.setText(getResources().getString(R.string.advice_scan_results_title));
        }

        // Runs after the PUA check so that high-privacy alerts also replace the uninstall
        // suggestion text.
        if (this.highPrivacy) {
            threatDesc.setText(getResources().getString(R.string.advice_scan_results_title));
            uninstallSuggest.setText(getResources().getString(R.string.scan_high_privacy_desc));
        }
        // An alert without an app name or history id closes at once; finishing inside onCreate
        // skips onResume, so isDeleted is not reached for it.
        if (this.appName == null
                || TextUtils.isEmpty(this.historyId)) {
            com.pelsavio.android.base.util.Log.error("RealtimeAlert", "No malware name found, finish the alert page.");
            finish();
        } else {
            appNameView.setText(this.appName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the removal flow closes the alert once its
        // target is gone.
        if (this.isDeleted()) {
            finish();
        }
    }
}
