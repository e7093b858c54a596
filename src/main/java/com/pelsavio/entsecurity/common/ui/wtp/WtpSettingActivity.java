/*
 * Shows web-protection settings as a list: the on/off switch, the protection level, and links to
 * the server and local allow and block lists. loadItems builds the rows once and adds the local
 * list rows only when a license is present. The switch row recomputes permission warnings from
 * collectWarnings each time it is bound, and onResume rebinds it, so its state follows permission
 * changes made on other screens. A policy-change event on the EventBus rebuilds the protection
 * level row. The EventBus registration made in onCreate is undone in onDestroy.
 */
package com.pelsavio.entsecurity.common.ui.wtp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.item.Item;
import app.zenderen.DeviceIdGenerator;
import app.evdevan.WtpPreferences;
import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import agent.core.AppSettings;
import app.permission.ConfigKeys;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WtpSettingActivity extends BaseListActivity<Item> {
    /**
     * Raw-typed wrapper that lets the anonymous adapter call collectWarnings.
     */
    public static ArrayList getWarnings(WtpSettingActivity self) {
        return self.collectWarnings();
    }

    @Override
    public void onItemCountChanged(int n) {

    }

    @Override
    public void onItemClicked(View v, Object t, int nPos) {
        Item item = (Item) t;

        // Rows are dispatched by their level field, which is compared with the Level_ constants
        // below.
        int level = item.level;

        if (level == Level_Protection) { // choose protection level
            // Changing the level and opening the local lists need a license; the server lists open
            // without one.
            if (!AppSettings.sLicenseManager.isLicensed()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.protection_level);

            final String[] items = { getString(R.string.low), getString(R.string.medium), getString(R.string.high) };
            // The stored level, from 0 to 2, is also the preselected index, so index 0 is low, 1
            // is medium and 2 is high.
            int selected = WtpPreferences.getWrsLevel();
            builder.setSingleChoiceItems(items, selected, (dialog, index) -> onLevelSelected(selected, item, dialog, index));

            builder.setPositiveButton(R.string.ok, WtpSettingActivity::dismissDialog);

            showDialog(builder);
        } else if (level == Level_Local_Black) { // go to my black list (wtp_list_type = 2)
            if (!AppSettings.sLicenseManager.isLicensed()) return;
            Intent intent = new Intent();
            intent.setClass(this, WtpBWListActivity.class);
            // The list screen reads this extra as its list type: 0 and 2 are editable local lists,
            // and 10 and 12 are read-only server lists.
            intent.putExtra("wtp_list_type", 2);

            startActivity(intent);
        } else if (level == Level_Local_White) { // go to my white list (wtp_list_type = 0)
            if (!AppSettings.sLicenseManager.isLicensed()) return;
            Intent intent = new Intent();
            intent.setClass(this, WtpBWListActivity.class);
            intent.putExtra("wtp_list_type", 0);
            startActivity(intent);
        } else if (level == Level_Server_Black) { // go to server black list (wtp_list_type = 12)
            Intent intent = new Intent();
            intent.setClass(this, WtpBWListActivity.class);
            intent.putExtra("wtp_list_type", 12);

            startActivity(intent);
        } else if (level == Level_Server_White) { // go to server white list (wtp_list_type = 10)
            Intent intent = new Intent();
            intent.setClass(this, WtpBWListActivity.class);
            intent.putExtra("wtp_list_type", 10);

            startActivity(intent);
        }
    }

    private void onLevelSelected(int current, Item it, DialogInterface dialog, int i) {
        // Only a changed choice is saved and redrawn; picking the current level just closes the
        // dialog.
        if (current != i) {
            WtpPreferences.setWrsLevel(i);

            int index = getItems().indexOf(it);
            // The summary is read back from preferences after saving, so the row shows the level
            // that was just stored.
            it.summary = getString(getProtectionLevelName());
            getAdapter().notifyItemChanged(index);
        }
        dialog.dismiss();
    }

    public static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * Row identifiers compared with Item.level in onItemClicked; loadItems adds its rows in the
     * order 0x0 to 0x5.
     */
    public static final int Level_Protection = 1;
    public static final int Level_Server_White = 2;
    public static final int Level_Server_Black = 3;
    public static final int Level_Local_White = 4;
    public static final int Level_Local_Black = 5;

    public final int getProtectionLevelName() {
        int[] names = {R.string.low, R.string.medium, R.string.high};
        int level = WtpPreferences.getWrsLevel();
        // Maps levels 0 to 2 to the low, medium and high names, so for example 1 gives
        // R.string.medium; other values return 0.
        return (level < 0 || level > 2) ? 0 : names[level];
    }

    public final ArrayList<Integer> collectWarnings() {
        ArrayList<Integer> vpnErrors = new ArrayList<>();
        // 301 is added on Android 10 (Q) and later when the app may not draw over other apps.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && !Settings.canDrawOverlays(WtpSettingActivity.this)) {
            vpnErrors.add(301);
        }

        // Code 305 is added only when the VPN covers no apps and accessibility is off.
        if (VpnUtil.getSupportedApps(this).size() <= 0 && !TmA11yService.isAccessibilityEnabled(this)) {
            vpnErrors.add(305);
        }

        // The codes are passed to ConfigKeys.requestPermissions when the switch changes.
        return vpnErrors;
    }

    public final void loadItems() {
        // The list is wrapped in LiveData and set with setValue, which must run on the main
        // thread; onCreate reaches this method through setupPolicyAdapter.
        MutableLiveData<List<Item>> data = new MutableLiveData<>();
        List<Item> items = new ArrayList<>();

        // Web guard switch (0x0)
        items.add(new Item(this, 0x0, R.string.web_guard_title, R.string.protection_level_info_content, true, AppSettings.sLicenseManager.isLicensed()));

        // Protection level (0x1)
        items.add(new Item(this, 0x1, R.string.protection_level, getProtectionLevelName(), false, AppSettings.sLicenseManager.isLicensed()));

        // Server white list (0x2)
        items.add(new Item(Level_Server_White, getString(R.string.white_list) + " (" + getString(R.string.server) + ")", null, false, true));
        // Server black list (0x3)
        items.add(new Item(Level_Server_Black, getString(R.string.black_list) + " (" + getString(R.string.server) + ")", null, false, true));

        // Licensed only: local white list (0x4) and local black list (0x5)
        if (AppSettings.sLicenseManager.isLicensed()) {
            // Added last, so the fixed index 1 used in onMessageEvent still points at the
            // protection level row.
            items.add(new Item(this, Level_Local_White, R.string.white_list, 0, false, true));
            items.add(new Item(this, Level_Local_Black, R.string.black_list, 0, false, true));
        }

        data.setValue(items);

        observeItems(data);
    }

    public final void setupPolicyAdapter() {
        CommonAdapter<Item> policyAdapter = new CommonAdapter<Item>(this, R.layout.policy_item) {
            @Override
            public void bindItem(CommonViewHolder holder, Item item, List<Object> pl) {
                // item.visible chooses between a checkbox (visible) and the arrow (not visible);
                // only the level 0 switch row wires up its checkbox.
                holder.getItemView().setEnabled(item.enabled);
                holder.setVisibility(R.id.iv_further, View.GONE);

                if (!TextUtils.isEmpty(item.title)) {
                    holder.setText(R.id.tv_title, item.title);
                }

                holder.setVisibility(R.id.tv_desc, TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(item.summary)) {
                    holder.setText(R.id.tv_desc, item.summary);
                }

                holder.setVisibility(R.id.iv_further, item.visible ? View.GONE : View.VISIBLE);

                holder.setVisibility(R.id.cb_check, item.visible ? View.VISIBLE : View.GONE);
                if (item.visible && item.level == 0) {
                    // Warnings are recomputed on every bind, so rebinding row 0 picks up
                    // permission changes.
                    ArrayList warnings = getWarnings(WtpSettingActivity.this);

                    // Example: when licensed on Android 10 with overlay permission denied,
                    // warnings is [301], so the box is enabled but shown unchecked even if the
                    // stored status is on.
                    holder.setEnabled(R.id.cb_check, AppSettings.sLicenseManager.isLicensed() || warnings.size() > 0);
                    holder.setChecked(R.id.cb_check, WtpPreferences.isWrsEnabled() && warnings.size() == 0);

                    holder.setOnCheckedChangeListener(R.id.cb_check, (v, isChecked) -> onCheckChanged(holder, warnings, v, isChecked));
                }
            }

            private void onCheckChanged(CommonViewHolder holder, ArrayList warnings, CompoundButton v, boolean checked) {
                // Turning the switch on is always stored, but turning it off is stored only when
                // licensed. Any warnings then trigger a permission request after the status is
                // saved.
                if (AppSettings.sLicenseManager.isLicensed() || checked) {
                    WtpPreferences.setWrsStatus(checked);
                    FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_Wtp_Click, checked);

                    if (warnings.size() > 0) {
                        ConfigKeys.requestPermissions(WtpSettingActivity.this, warnings, false, true);
                    }
                    return;
                }

                // An unlicensed turn-off is undone by resetting the box from the stored status and
                // the warnings.
                holder.setChecked(R.id.cb_check, WtpPreferences.isWrsEnabled() && warnings.size() == 0);
            }
        };

        // The recycler view and adapter are set up before loadItems feeds in the rows.
        initRecyclerView(R.id.rv_settings_0, R.drawable.ic_divider_with_margin, false);
        setAdapter(policyAdapter);

        loadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_settings);

        setupPolicyAdapter();

        // Paired with unregister in onDestroy; events arrive queued on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseEvent event) {
        switch (event.getType()) {
            case ACTION_POLICY_CHANGED_WTP:
                // Replaces the row at index 1, which loadItems fills with the protection level,
                // and redraws it together with the switch row.
                getItems().set(1, new Item(this, Level_Protection, R.string.protection_level, getProtectionLevelName(), false, AppSettings.sLicenseManager.isLicensed()));
                getAdapter().notifyItemChanged(0);
                getAdapter().notifyItemChanged(1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the switch row on return, which refreshes its warnings and checked state.
        getAdapter().notifyItemChanged(0);
    }
}
