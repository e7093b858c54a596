/*
 * Lets the user pick entries from the privacy scan results and mark them as trusted. The list
 * comes from ScanData's observed privacy list, and the base activity draws each PrivacyEntry with
 * getTitle, getSubtitle and getIcon. When the action button is pressed, the base activity calls
 * trustApp for every checked entry. An entry with install type 1 is handled as an installed app,
 * and any other as a file; this decides whether its package name or its file path identifies it in
 * the record and in the posted ACTION_APP_TRUSTED event.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.lifecycle.LiveData;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.unified.event.BaseEvent;

import app.db.PrivacyEntry;
import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;

import event.model.PayloadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public class TrustedAppAddFromHistory extends TrustedAppBaseActivity<PrivacyEntry> {

    @Override
    public void onItemCountChanged(int count) {
        // Shows the empty placeholder only when the list has no entries: a count of 0 shows it and
        // a count of 3 hides it.
        findViewById(R.id.empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {
        CheckBox check = (CheckBox) view.findViewById(R.id.cb_check);
        // Toggling the checkbox fires the checked-change listener set in the base adapter, and
        // that listener is what updates the selection.
        check.setChecked(!check.isChecked());
    }

    @Override
    public LiveData<List<PrivacyEntry>> loadItems() {
        return ScanData.observePrivacyList();
    }

    @Override
    public void trustApp(PrivacyEntry item) {
        // type 1 is an installed app, anything else a file
        if (item.getInstallType() == 1) {
            // These defaults are used when the package cannot be looked up, so the record is still
            // written with an empty version name and version code 0.
            String appVersion = "";
            int appVersionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(item.getPkgName(), PackageManager.GET_META_DATA);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    appVersion = packageInfo.versionName;
                    appVersionCode = packageInfo.versionCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The version fields come from the installed package, while the path, leak data and
            // risk level come from the scan entry.
            ScanData.updateRecordWithDetails(false, item.getPkgName(), item.getAppName(), appVersionCode, appVersion,
                    item.getFilePath(), item.getMarsLeak(), item.getPrivacyRiskLevel(), null, null);

            EventBus.getDefault().post(new PayloadEvent(item.getPkgName(),
                    BaseEvent.EventType.ACTION_APP_TRUSTED));
        } else {
            ScanData.updateRecordWithPath(false,
                    item.getPkgName(),
                    item.getAppName(),
                    item.getFilePath(),
                    item.getMarsLeak(),
                    item.getPrivacyRiskLevel(), null, null);

            // A file entry is identified by its path in the event, not by its package name.
            EventBus.getDefault().post(new PayloadEvent(item.getFilePath(),
                    BaseEvent.EventType.ACTION_APP_TRUSTED));

        }
    }

    @Override
    public Drawable getIcon(PrivacyEntry item) {
        // Falls back to the generic Android icon, scaled to the same size 32, when no icon can be
        // loaded for the entry.
        Drawable iconDrawable = ScanManager.loadAppIcon(this, item, 32);
        if (iconDrawable == null) {
            iconDrawable = getDrawable(R.drawable.ic_android);
            iconDrawable = AndroidUtils.scaleDrawable(this, iconDrawable, 32);
        }
        return iconDrawable;
    }

    @Override
    public String getSubtitle(PrivacyEntry item) {
        if (item.getInstallType() == 1) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(item.getPkgName(), PackageManager.GET_META_DATA);
                // If the lookup fails, for example because the app is no longer installed, the
                // method returns null and the base adapter hides the subtitle view.
                return getString(R.string.app_version, packageInfo.versionName);
            } catch (Exception ignored) {
            }
        } else {
            return item.getFilePath();
        }
        return null;
    }

    @Override
    public String getTitle(PrivacyEntry item) {
        String title = item.getAppName();
        // For a file, the label is read from the archive itself. If the archive cannot be read,
        // the stored app name is kept; if its label is empty, the file name is used, so
        // "/sdcard/x/game.apk" gives "game.apk".
        if (item.getInstallType() != 1) {
            PackageInfo info = AppListUtil.getArchiveInfo(item.getFilePath());
            if (info != null && info.applicationInfo != null) {
                PackageManager pm = getPackageManager();
                String appLabel = null;
                appLabel = pm.getApplicationLabel(info.applicationInfo).toString();
                if (!TextUtils.isEmpty(appLabel)) {
                    title = appLabel;
                } else {
                    File file = new File(item.getFilePath());
                    title = file.getName();
                }
            }
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
