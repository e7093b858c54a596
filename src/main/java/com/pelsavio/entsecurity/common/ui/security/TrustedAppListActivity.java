/*
 * Shows the currently trusted apps and files from ScanData's trust list and lets the user remove
 * selected ones or open the screens that add new ones. Checked rows drive a bottom bar whose
 * button asks for confirmation, then removes trust for each selected entry and posts
 * ACTION_APP_UNTRUSTED for it. Entries of type 1 are handled by package name and all others by
 * file path. The add menu action opens a chooser between the scan-history and installed-app
 * screens. While alive, the activity redraws rows on install and removal events, and on destroy it
 * asks for a scan-result reload if anything was removed.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;

import app.click.CommonViewHolder;
import app.click.CommonAdapter;

import app.db.PrivacyApprovedEntity;

import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;

import event.model.PayloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.support.BackgroundExecutor;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class TrustedAppListActivity
        extends BaseListActivity<PrivacyApprovedEntity> {
    public View bottomLayout;
    public Button removeButton;
    /**
     * Holds the entries checked for removal; onResume prunes any that are no longer in the list.
     */
    public final HashSet<PrivacyApprovedEntity> selectedItems = new HashSet<PrivacyApprovedEntity>();
    /**
     * Set once any entry has been removed; onDestroy reads it to request a single reload of the
     * scan results.
     */
    public boolean reloadNeeded = false;

    /**
     * Runs only from the confirmation dialog's OK button.
     */
    private void removeSelectedApps(DialogInterface dialog, int which) {
        Iterator iterator = selectedItems.iterator();

        while (iterator.hasNext()) {
            PrivacyApprovedEntity item = (PrivacyApprovedEntity)iterator.next();
            // type 1 is an installed app, anything else a file
            if (item.getType() == 1) {
                ScanData.removeTrustByPackage(item.getPackageName());

                EventBus.getDefault().post(new PayloadEvent(item.getPackageName(),
                        BaseEvent.EventType.ACTION_APP_UNTRUSTED));
            } else {
                // A file is untrusted by its path, and the event carries the path.
                ScanData.removeTrustByFilePath(item.getFilePath());

                EventBus.getDefault().post(new PayloadEvent(item.getFilePath(),
                        BaseEvent.EventType.ACTION_APP_UNTRUSTED));
            }
            reloadNeeded = true;
        }
        // The count is read here, before the selection is cleared below; read after the clear, it
        // would always be 0.
        Toast.makeText(this, getString(R.string.privacy_approve_removed_num, selectedItems.size()), Toast.LENGTH_SHORT).show();

        bottomLayout.setVisibility(View.GONE);
        // After the selection is cleared, the bar stays hidden until a row is checked again.
        selectedItems.clear();
    }

    private void showRemoveConfirm(View v) {
        final AlertDialog.Builder builder = createAlertDialogBuilder();
        // Cancel has no listener and only closes the dialog, so removal happens only on OK.
        builder.setTitle(R.string.privacy_remove_trusted_apps)
                .setMessage(R.string.privacy_remove_trusted_apps_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> removeSelectedApps(dialog, which));
        showDialog(builder);
    }

    private void onAddSourceSelected(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // which is the index in the chooser list built in onOptionsItemSelected: 0 is scan history
        // and 1 is installed apps.
        switch (which) {
            case 0:
                intent.setClass(this, TrustedAppAddFromHistory.class);
                break;
            case 1:
                intent.setClass(this, TrustedAppAddInstalledApp.class);
                break;
        }

        startActivity(intent);
        // The chooser is dismissed 500 ms later through BackgroundExecutor, not at once.
        BackgroundExecutor.postDelayed(500L, dialog::dismiss);
    }

    @Override
    public void onItemCountChanged(int count) {
        findViewById(R.id.empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {
        PrivacyApprovedEntity entry = (PrivacyApprovedEntity) item;
        // Only entries with a positive risk level and leak data open the detail screen; bindItem
        // uses the same test to enable the row.
        if (entry.getMarsPrivacyRiskLevel() > 0 && !TextUtils.isEmpty(entry.getMarsLeak())) {
            PrivacyAppDetail.start(
                    this,
                    entry.getPackageName(), entry.getAppName(), entry.getFilePath(), entry.getType(), entry.getMarsLeak(), entry.getMarsPrivacyRiskLevel(), true);
        }
    }

    public final void setupViews() {
        bottomLayout = findViewById(R.id.ly_bottom);
        removeButton = findViewById(R.id.btn_action);
        removeButton.setText(R.string.privacy_remove_trusted_apps);
        removeButton.setOnClickListener(v -> showRemoveConfirm(v));

        initRecyclerView(R.id.recyclerview, R.drawable.ic_divider_with_margin, true);
        setAdapter(new CommonAdapter<PrivacyApprovedEntity>(this, R.layout.trusted_app_item) {
            private void updateSelection(PrivacyApprovedEntity entity, CompoundButton view, boolean checked) {
                if (checked) {
                    selectedItems.add(entity);
                } else {
                    selectedItems.remove(entity);
                }

                bottomLayout.setVisibility(selectedItems.size() > 0 ? View.VISIBLE : View.GONE);
                removeButton.setEnabled(selectedItems.size() > 0);
                removeButton.setText(getString(R.string.privacy_remove_trusted_apps) + " (" +
                        selectedItems.size() + ")");
            }

            @Override
            public void bindItem(CommonViewHolder holder, PrivacyApprovedEntity entity, List<Object> payloads) {
                // A row is enabled only when it has privacy findings to show, matching the test in
                // onItemClicked.
                holder.getItemView().setEnabled(entity.getMarsPrivacyRiskLevel() > 0 && !TextUtils.isEmpty(entity.getMarsLeak()));

                // The recycled listener is cleared and the check state restored before the new
                // listener is attached, so recycling does not change the selection.
                holder.setOnCheckedChangeListener(R.id.cb_check, (CompoundButton.OnCheckedChangeListener) null);
                holder.setChecked(R.id.cb_check, selectedItems.contains(entity));
                holder.setOnCheckedChangeListener(R.id.cb_check, (view, checked) -> updateSelection(entity, view, checked));

                String title = entity.getAppName();
                String subTitle;
                Drawable iconDrawable = null;
                // An installed app shows its stored version and an icon looked up by package. A
                // file shows its path, with the label and icon read from the archive; if the
                // archive cannot be read, the title is the file name, so "/sdcard/d/tool.apk"
                // gives "tool.apk".
                if (entity.getType() == 1) {
                    subTitle = getString(R.string.app_version, entity.getVersionName());
                    iconDrawable = AppListUtil.getAppIcon(entity.getPackageName());
                } else {
                    subTitle = entity.getFilePath();
                    PackageInfo info = AppListUtil.getArchiveInfo(entity.getFilePath());
                    if (info != null && info.applicationInfo != null) {
                        PackageManager pm = getPackageManager();
                        title = pm.getApplicationLabel(info.applicationInfo).toString();
                        iconDrawable = AndroidUtils.scaleDrawable(getContext(), info.applicationInfo.loadIcon(pm), 32);
                    } else {
                        File file = new File(entity.getFilePath());
                        title = file.getName();
                    }
                }
                holder.setText(R.id.tv_title, title);
                holder.setText(R.id.tv_desc, subTitle);
                // A missing icon falls back to the generic Android icon.
                if (iconDrawable != null) {
                    holder.setImageDrawable(R.id.appIcon, iconDrawable);
                } else {
                    holder.setImageRes(R.id.appIcon, R.drawable.ic_android);
                }
            }
        });

        // The adapter is already set above when the trust list starts being observed.
        LiveData<List<PrivacyApprovedEntity>> trustedAppsData = ScanData.observeTrustList();
        observeItems(trustedAppsData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trusted_items);
        setupViews();
        // Registered after setupViews, and matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trusted_item_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // At most one reload event is posted per visit, however many entries were removed.
        if (reloadNeeded) {
            EventBus.getDefault().post(new BaseEvent(
                    BaseEvent.EventType.ACTION_RELOAD_SCAN_RESULT));
        }

        // Records how many trusted entries the adapter holds when the screen closes.
        FirebaseTracker.setUserProperty(
                FirebaseTracker.PROPERTY.UP_TrustedApps_Count,
                adapter.getItemCount());

        EventBus.getDefault().unregister(this);
    }

    /**
     * Events are delivered on the main thread, so the adapter is notified on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PayloadEvent event) {
        Log.debug(this.getClass().getSimpleName(), "onMessageEvent, " + event.toString());
        switch (event.getType()) {
            case ACTION_APP_INSTALLED:
            case ACTION_APP_REMOVED:
                List<PrivacyApprovedEntity> items = getItems();
                if (items == null) {
                    break;
                }

                // Redraws the first row whose package name equals the payload, so bindItem looks
                // up its icon again; null entries are skipped.
                for (int i = 0; i < items.size(); i++) {
                    PrivacyApprovedEntity item = items.get(i);
                    if (item == null) {
                        continue;
                    }

                    if (event.getPayload().equals(item.getPackageName())) {
                        getAdapter().notifyItemChanged(i);
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.warn("BaseListActivity", "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_add: {
                Log.warn("BaseListActivity", "onOptionsItemSelected: REQUEST_ADD");
                // The order of these labels fixes the which index read by onAddSourceSelected.
                String[] sourceStrs = new String[] {
                        getString(R.string.privacy_approval_scan_history),
                        getString(R.string.privacy_approval_installed_app),
                };
                createAlertDialogBuilder()
                        .setTitle(R.string.privacy_approval_add_trusted_apps)
                        .setSingleChoiceItems(sourceStrs, -1, (dialog, which) -> onAddSourceSelected(dialog, which))
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(true)
                        .create()
                        .show();
                // Returning true marks the add action as handled; every other item is passed to
                // the base class.
                return true;
            }

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the add action on the app bar instead of in the overflow menu.
        menu.findItem(R.id.menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();
        // Drops selections whose entries are no longer in the list: if two are selected and one
        // was removed on another screen, one stays selected and the label shows "(1)".
        List<PrivacyApprovedEntity> items = getItems();
        // Update selectedItems in case of items deleted elsewhere
        HashSet<PrivacyApprovedEntity> deletedItems = new HashSet<>();
        for (PrivacyApprovedEntity item : selectedItems) {
            if (!items.contains(item)) {
                deletedItems.add(item);
            }
        }
        selectedItems.removeAll(deletedItems);

        // With no selection left, the bar is hidden; otherwise only the count in the label is
        // refreshed.
        if (selectedItems.size() > 0) {
            removeButton.setText(getString(R.string.privacy_remove_trusted_apps) + " (" +
                    selectedItems.size() + ")");
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }
}
