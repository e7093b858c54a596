/*
 * Lists installed package names that are not yet trusted and lets the user trust the selected
 * ones. loadItems walks the installed packages, drops those without a readable name and asks
 * ScanData.isInTrust about each one; the callback appends only untrusted packages and notifies the
 * adapter. While the activity is alive, it listens on the EventBus for install and removal events
 * and keeps the list in step. trustApp writes a record from the live package data and posts
 * ACTION_APP_TRUSTED.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.unified.event.BaseEvent;

import app.zenderen.AppListUtil;

import event.model.PayloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import kotlin.Unit;

public class TrustedAppAddInstalledApp extends TrustedAppBaseActivity<String> {

    /**
     * Returns Unit.INSTANCE so it can be the body of the Kotlin callback passed to
     * ScanData.isInTrust. A trusted package is skipped; an untrusted one is appended and reported
     * as inserted at the last index, so the fourth append notifies position 3.
     */
    private Unit addAppToList(List<String> list, String pkg, Boolean trusted) {
        if (!trusted) {
            list.add(pkg);
            getAdapter().notifyItemInserted(list.size() - 1);
            onItemCountChanged(list.size());
        }

        return Unit.INSTANCE;
    }

    /**
     * Works like addAppToList, but appends to the adapter's current items; it is used for a
     * package reported as installed after the list was loaded.
     */
    private Unit addInstalledAppToList(PayloadEvent event, Boolean trusted) {
        if (!trusted) {
            getItems().add(event.getPayload());
            getAdapter().notifyItemInserted(getItems().size() - 1);
            onItemCountChanged(getItems().size());
        }

        return Unit.INSTANCE;
    }

    @Override
    public LiveData<List<String>> loadItems() {
        MutableLiveData<List<String>> pkgListData = new MutableLiveData<>();
        // This same list object is put into the LiveData, and it is the list the isInTrust
        // callbacks append to.
        List<String> pkgList = new ArrayList<>();
        List<String> systemList = AppListUtil.getInstalledPackages(this, false);
        for (String pkg : systemList) {
            // Packages whose name cannot be resolved are left out of the list.
            if (TextUtils.isEmpty(getTitle(pkg))) {
                continue;
            }
            ScanData.isInTrust(pkg, pkg, (trusted)->addAppToList(pkgList, pkg, trusted));
        }
        pkgListData.setValue(pkgList);
        return pkgListData;
    }

    @Override
    public void trustApp(String item) {
        try {
            // Nothing is recorded or posted if the package is gone or the lookup throws.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(item, PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                String appName = AppListUtil.getAppName(packageInfo);
                String appVersion = packageInfo.versionName;
                int appVersionCode = packageInfo.versionCode;
                // The installed APK's source directory is recorded as the file path, with an empty
                // leak string and risk level 0.
                ScanData.updateRecordWithDetails(false, item, appName, appVersionCode, appVersion,
                        packageInfo.applicationInfo.sourceDir, "", 0, null, null);

                EventBus.getDefault().post(new PayloadEvent(item,
                        BaseEvent.EventType.ACTION_APP_TRUSTED));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Drawable getIcon(String pkg) {
        // Returns null when the package cannot be read; the base adapter then shows the generic
        // Android icon.
        Drawable icon = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            if (packageInfo != null
                    && packageInfo.applicationInfo != null) {
                icon = packageInfo.applicationInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    @Override
    public String getSubtitle(String pkg) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                // The subtitle is the bare version name, not the formatted version string used for
                // history entries.
                return packageInfo.versionName;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getTitle(String pkg) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                return AppListUtil.getAppName(packageInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the empty placeholder after the base setup has run; after this, only
        // onItemCountChanged shows it again.
        findViewById(R.id.empty).setVisibility(View.GONE);
        // This registration must be matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN_ORDERED delivers events on the main thread, so the list and adapter changes below run
     * on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PayloadEvent event) {
        Log.debug(this.getClass().getSimpleName(), "onMessageEvent, " + event.toString());
        switch (event.getType()) {
            case ACTION_APP_INSTALLED:
            case ACTION_APP_REMOVED:
                List<String> pkgList = getItems();
                if (pkgList == null) {
                    break;
                }

                // Searches the list in order for the payload package. i ends at the matching
                // index, or at the list size when there is no match: for [a, b, c], payload b
                // gives 1 and payload d gives 3.
                int i = 0;
                for (i = 0; i < pkgList.size(); i++) {
                    String pkg = pkgList.get(i);
                    if (!event.getPayload().equals(pkg)) {
                        continue;
                    } else {
                        break;
                    }
                }

                switch (event.getType()) {
                    case ACTION_APP_INSTALLED:
                        // A package that is already listed is only redrawn; a new one is checked
                        // for trust first and appended only if it is untrusted.
                        if (i < pkgList.size()) {
                            getAdapter().notifyItemChanged(i);
                        } else {
                            ScanData.isInTrust(event.getPayload(), event.getPayload(), (trusted)->addInstalledAppToList(event, trusted));
                        }
                        break;
                    case ACTION_APP_REMOVED:
                        // Removes the row at the found index; a package that is not in the list is
                        // ignored.
                        if (i < pkgList.size()) {
                            pkgList.remove(i);
                            getAdapter().notifyItemRemoved(i);
                        }
                        break;
                }
                break;
        }
    }

}
