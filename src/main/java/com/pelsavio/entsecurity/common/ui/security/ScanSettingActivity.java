/*
 * Presents the scan settings as a list of rows and writes changes to ScanManager's scan settings.
 * loadSettingItems decides which rows exist and stores each row's position both in a matching *Row
 * field and as the item's level; onItemClicked and the adapter's bindItem choose behaviour by
 * comparing an item's level with those fields. Choice rows open single-choice dialogs whose
 * handlers store the new value, refresh that row's summary and dismiss, while checkbox rows store
 * their setting as they toggle. onResume refreshes the storage-scan row on later returns and
 * starts the SD card observer when scanning is ready; onDestroy records the final storage-scan
 * state as analytics user properties.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;

import app.item.Item;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import app.about.AppInfo;
import app.about.DeviceUtils;

import agent.core.AppSettings;

import app.permission.ConfigKeys;

import monitor2.SdCardObserver;

import monitor.SdCardFileHandler;

public class ScanSettingActivity extends BaseListActivity<Item> {

    /**
     * Row positions assigned by loadSettingItems; a row that is not added keeps -1, which no item
     * level can equal because levels start at 0.
     */
    public int             storageScanRow          = -1;
    public int             protectionLevelRow      = -1;
    public int             scanFileTypeRow         = -1;
    public int             netScanRow              = -1;
    public int             appScanRow              = -1;
    public int             scheduledUpdateRow      = -1;
    public int             trustedAppRow           = -1;
    /**
     * Lets onResume skip the refresh on the first resume, right after the list was built.
     */
    public boolean         firstResume             = true;


    /**
     * index is the entry checked when the dialog opened, so picking it again changes nothing.
     * which is used directly as an index into ProtectionLevel.values(), so the enum order must
     * match the High, Medium, Low order of the dialog entries.
     */
    private void onProtectionLevelSelected(int index, final Item item, DialogInterface d, int which) {
        if (index != which) {
            ScanManager.getScanSettings().setProtectionLevel(ProtectionLevel.values()[which]);
            int row = getItems().indexOf(item);
            item.summary = getString(getProtectionLevelTitle());
            getAdapter().notifyItemChanged(row);
            // Posted only on a real change, so listeners are not told when the same level is
            // picked again.
            EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_PROTECTION_LEVEL_CHANGED));
        }
        d.dismiss();
    }
    public static void cancelProtectionDialog(DialogInterface d, int which) {
        d.dismiss();
    }
    /**
     * Choice 0 selects all files and any other choice APKs only, matching the order of the dialog
     * entries.
     */
    private void onScanTypeSelected(int index, final Item item, DialogInterface d, int which) {
        if (index != which) {
            ScanManager.getScanSettings().setSdCardScanOption(
                    which == 0 ? SdCardScanOption.ALL_FILES : SdCardScanOption.ONLY_APKS);
            int row = getItems().indexOf(item);
            item.summary = getString(getScanFileTypeTitle());
            getAdapter().notifyItemChanged(row);
        }
        d.dismiss();
    }

    public static void dismissScanTypeDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Maps the choice to days (0 to 1, 1 to 7, 2 to 14, anything else to 30) and stores
     * milliseconds; value is a long, so the product is computed in long. Example: choice 1 stores
     * 7 × 86,400,000 = 604,800,000 ms.
     */
    private void onUpdateIntervalSelected(int index, final Item item, DialogInterface d, int which) {
        if (index != which) {
            // 天
            long value;
            switch (which) {
                case 0:
                    value = 1;
                    break;
                case 1:
                    value = 7;
                    break;
                case 2:
                    value = 14;
                    break;
                default:
                    value = 30;
                    break;
            }
            ScanManager.getScanSettings().setAutoUpdateInterval(value * 24 * 3600 * 1000);

            int row = getItems().indexOf(item);
            item.summary =  getString(getUpdateIntervalTitle());
            getAdapter().notifyItemChanged(row);
        }
        d.dismiss();
    }

    public static void cancelIntervalDialog(DialogInterface d, int which) {
        d.dismiss();
    }
    @Override
    public void onItemCountChanged(int count) {
    }

    /**
     * Dispatches on item.level against the row fields; a row with no branch here, such as storage
     * scan, is changed through its checkbox instead.
     */
    @Override
    public void onItemClicked(View v, Object model, int position) {
        final Item item = (Item) model;
        AlertDialog.Builder builder;
        String[] items;
        // Index 2, the third entry, stays checked when the stored interval is exactly 14 days.
        int SCAN_INTERVAL_7DAY = 2;
        int selected;
        if (item.level == this.scanFileTypeRow) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.scan_file_type);
            items = new String[]{
                    getString(R.string.sdcard_all_scan),
                    getString(R.string.sdcard_apk_scan)
            };
            // The checked entry mirrors the stored option: 0 for all files, 1 for any other
            // option.
            selected = ScanManager.getScanSettings().getSdCardScanOption() == SdCardScanOption.ALL_FILES ? 0 : 1;
            builder.setSingleChoiceItems(items, selected, (dialog1, which) -> this.onScanTypeSelected(selected, item, dialog1, which));
            builder.setPositiveButton(R.string.ok, (dialog1, which) -> ScanSettingActivity.dismissScanTypeDialog(dialog1, which));
            showDialog(builder);

        } else if (item.level == this.protectionLevelRow) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.protection_level);
            items = new String[]{
                    this.getString(R.string.high), //0
                    this.getString(R.string.medium), //1
                    this.getString(R.string.low) //2
            };
            // The stored level's value minus one picks the checked entry, so a value of 1 checks
            // High and 3 checks Low.
            selected = ScanManager.getScanSettings().getProtectionLevel().getValue() - 1;
            builder.setSingleChoiceItems(items, selected,
                    (dialog1, which) -> this.onProtectionLevelSelected(selected, item,dialog1, which));
            builder.setNegativeButton(R.string.cancel, (dialog1, which) -> ScanSettingActivity.cancelProtectionDialog(dialog1, which));
            builder.create().show();
        } else if (item.level == this.scheduledUpdateRow) {
            // The interval dialog opens only while auto scan is enabled; otherwise the click is
            // ignored.
            if (!ScanManager.getScanSettings().isAutoScanEnabled()) {
                return;
            }
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.scheduled_update);
            items = new String[]{getString(R.string.interval_1), getString(R.string.interval_2), getString(R.string.interval_4), getString(R.string.interval_3)};

            // Whole days come from integer division by 86,400,000 ms. Example: 1,209,600,000 ms
            // gives 14 and keeps index 2, while any day count other than 1, 7 or 14 checks the
            // last entry.
            int currentDay = (int) (ScanManager.getScanSettings().getAutoUpdateInterval() / (24 * 3600 * 1000));
            int selectIndex = SCAN_INTERVAL_7DAY;
            switch (currentDay) {
                case 1:
                    selectIndex = 0;
                    break;
                case 7:
                    selectIndex = 1;
                    break;
                case 14:
                    break;
                default:
                    selectIndex = 3;
                    break;
            }
            selected = selectIndex;
            builder.setSingleChoiceItems(items, selected, (dialog1, which) -> this.onUpdateIntervalSelected(selected, item, dialog1, which));
            builder.setNegativeButton(R.string.cancel, (dialog1, which) -> ScanSettingActivity.cancelIntervalDialog(dialog1, which));
            builder.create().show();
        } else if (item.level == this.trustedAppRow) {
            startActivity(new Intent(this, TrustedAppListActivity.class));
        }
    }

    /**
     * Only LOW and HIGH have their own titles; every other level shows the medium title.
     */
    public final int getProtectionLevelTitle() {
        switch (ScanManager.getScanSettings().getProtectionLevel()) {
            case LOW:
                return R.string.protection_level_low;
                case HIGH:
                    return R.string.protection_level_high;

            default:
                return R.string.protection_level_medium;
        }
    }

    public final int getScanFileTypeTitle() {

        return ScanManager.getScanSettings().getSdCardScanOption() == SdCardScanOption.ALL_FILES ? R.string.sdcard_all_scan : R.string.sdcard_apk_scan;
    }

    /**
     * Uses the same day rounding as the dialog, so 1, 7 and 14 days get their own titles and any
     * other interval gets the title of the 30-day entry.
     */
    public final int getUpdateIntervalTitle() {
        int currentDay = (int) (ScanManager.getScanSettings().getAutoUpdateInterval() / (24 * 3600 * 1000));
        switch (currentDay) {
            case 1:
                return R.string.interval_1;
            case 7:
                return R.string.interval_2;
            case 14:
                return R.string.interval_4;
            default:
                return R.string.interval_3;
        }
    }

    /**
     * Each row's level is list.size() just before it is added, so it equals its position. Example:
     * with protection settings shown, the rows are protection 0, scheduled update 1, storage scan
     * 2, file type 3, trusted apps 4; without them, storage scan is 0, file type 1 and trusted
     * apps 2.
     */
    public final void loadSettingItems() {
        int level = 0;
        MutableLiveData<List<Item>> items = new MutableLiveData<>();
        List<Item> list = new ArrayList<>();

        // When scan settings are hidden and the license is not valid, an empty list is published
        // and no row field is assigned.
        if (!(AppInfo.showScanSettings)&& !AppSettings.sLicenseManager.isValid() ) {
            items.setValue(list);
            observeItems(items);
            return;
        }

        if (AppInfo.showProtectionSettings) {
            level = list.size();
            this.protectionLevelRow = level;
            list.add(new Item(this, level, R.string.protection_level, this.getProtectionLevelTitle(), false, true));

            level = list.size();
            this.scheduledUpdateRow = level;
            list.add(new Item(this, level, R.string.scheduled_update, this.getUpdateIntervalTitle(), false, true));
        }
        level = list.size();
        this.storageScanRow = level;
        list.add(new Item(this, level,
                R.string.malware_external_storage_scan, R.string.malware_external_storage_scan_summary, true, false));

        level = list.size();
        this.scanFileTypeRow = level;
        list.add(new Item(this, level, R.string.scan_file_type, this.getScanFileTypeTitle(), false, true));

        level = list.size();
        this.trustedAppRow = level;
        list.add(new Item(this, level, R.string.privacy_trusted_app, R.string.privacy_trusted_app_desc, false, true));

        items.setValue(list);
        observeItems(items);
    }

    public final void initList() {
        CommonAdapter<Item> adapter = new CommonAdapter<Item>( this, R.layout.policy_item) {
            // Stores the toggle and records analytics from the notification setting and storage
            // permission. When switched on without storage permission it opens the permission
            // flow, with code 306 on API 30 and later and 210 before.
            private void onStorageScanToggled(CompoundButton b, boolean checked) {
                ScanManager.getScanSettings().setSdCardScanEnabled(checked);
                boolean enabled = ScanManager.getScanSettings().isNotificationEnabled() && DeviceUtils.hasStoragePermission(
                        getContext());
                FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_SdScan_Enabled, enabled);
                if (checked && !DeviceUtils.hasStoragePermission(
                        getContext())) {
                    ConfigKeys.startActionActivity(getContext(), Build.VERSION.SDK_INT >= 30 ? 306 : 210, false, true);
                }
            }

            private static void onAppScanToggled(CompoundButton b, boolean checked) {
                ScanManager.getScanSettings().setAppScanEnabled(checked);
            }
            private static void onNetScanToggled(CompoundButton b, boolean checked) {
                ScanManager.getScanSettings().setAutoUpdateEnabled(checked);
            }

            @Override
            public void bindItem(CommonViewHolder holder, final Item item, List<Object> payloads) {
                // item.visible picks the row style: a checkbox row hides the arrow icon and a
                // plain row shows it.
                holder.setVisibility(R.id.iv_further, item.visible ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(item.title)) {
                    holder.setText(R.id.tv_title, item.title);
                }
                holder.setVisibility(R.id.tv_desc, TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(item.summary)) {
                    holder.setText(R.id.tv_desc, item.summary);
                }
                holder.getItemView().setEnabled(item.enabled);
                holder.setVisibility(R.id.cb_check, item.visible ? View.VISIBLE : View.GONE);
                if (item.visible) {
                    // A recycled row's listener is cleared first, so setChecked does not toggle
                    // the setting of the row it showed before.
                    holder.setOnCheckedChangeListener(R.id.cb_check, (CompoundButton.OnCheckedChangeListener) null);
                    // Shows checked only when notifications are enabled and storage permission is
                    // held; onResume rebinds this row so a permission granted elsewhere shows up.
                    if (item.level == ScanSettingActivity.this.storageScanRow) {
                        holder.setChecked(R.id.cb_check, ScanManager.getScanSettings().isNotificationEnabled() && DeviceUtils.hasStoragePermission(getContext()));
                        holder.setOnCheckedChangeListener(R.id.cb_check, this::onStorageScanToggled);
                    } else if (item.level == ScanSettingActivity.this.appScanRow) {
                        holder.setChecked(R.id.cb_check, ScanManager.getScanSettings().isPrivacyEnabled());
                        holder.setOnCheckedChangeListener(R.id.cb_check, (button, checked) -> onAppScanToggled(button, checked));
                    } else if (item.level == ScanSettingActivity.this.netScanRow) {
                        boolean ok = ScanManager.getScanSettings().isAutoScanEnabled();
                        holder.setChecked(R.id.cb_check, ok);
                        holder.setOnCheckedChangeListener(R.id.cb_check, (button, checked) -> onNetScanToggled(button, checked));
                    }
                }
            }
        };
        // The recycler view and adapter are set before loadSettingItems publishes the rows.
        initRecyclerView(R.id.rv_settings_0, R.drawable.ic_divider_with_margin, false);
        setAdapter(adapter);
        loadSettingItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_settings);
        this.initList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records the final storage-scan state and file type as user properties when the screen
        // closes.
        boolean enabled = ScanManager.getScanSettings().isNotificationEnabled() && DeviceUtils.hasStoragePermission(this);
        FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_SdScan_Enabled, enabled);
        FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_SdScan_Type,  ScanManager.getScanSettings().getSdCardScanOption().name());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the storage-scan row on later resumes, as storage permission may have changed
        // while another screen, such as the permission flow, was in front.
        if (!this.firstResume) {
            adapter.notifyItemChanged(this.storageScanRow);
        }
        this.firstResume = false;
        // The SD card observer is started on each resume while scanning is ready.
        if (DeviceUtils.isScanReady(this)) {
            SdCardObserver.start(SdCardFileHandler.getInstance());
        }
    }
}
