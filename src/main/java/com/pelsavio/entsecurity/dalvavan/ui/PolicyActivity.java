/*
 * Shows a settings list of policy rows, each a PolicyItem whose checked and enabled states are
 * read from settings and feature grants when the row is built. onCreate builds the adapter and
 * rows, registers on the EventBus and starts an async server poll. Policy-change events, later
 * resumes and switch clicks then replace rows in place at the indexes recorded by initData. Switch
 * rows write the toggled value back to settings, while the web guard row opens its own screen.
 */
package com.pelsavio.entsecurity.dalvavan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.ui.wtp.WtpSettingActivity;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.settings2.DeviceAdminComponents;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.zenderen.UserUtil;

import app.permission.ConfigKeys;

import app.policy.PasscodePolicy;

import agent.core.AppSettings;

import app.evdevan.WtpPreferences;

import protection.ProtectionModules;

public class PolicyActivity extends BaseListActivity<PolicyActivity.PolicyItem> {
    /**
     * Row indexes set by initData in insertion order. With web guard shown they are antimalware 0,
     * web guard 1, password 2 and anti-theft 3; without it they are 0, 1 and 2, and
     * webGuardPosition keeps its previous value. They are static, so all instances share them.
     */
    public static int antitheftPosition;
    public static int passwordPosition;
    public static int antimalwarePosition;
    public static int webGuardPosition;

    /**
     * Backing list for the adapter. Rows are replaced with items.set and never removed, so the
     * recorded positions stay valid.
     */
    public final List<PolicyItem> items = new ArrayList<>();

    /**
     * Runs on the main thread in posting order, keeping list edits and adapter notifications on
     * the UI thread. The DPM change rebuilds both password and anti-theft rows; the web guard row
     * is never refreshed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseEvent event) {
        switch (event.getType()) {
            case ACTION_POLICY_CHANGED_RT_SCAN:
            case ACTION_POLICY_CHANGED_UI:
                items.set(antimalwarePosition, createAntimalwareItem());
                getAdapter().notifyItemChanged(antimalwarePosition);
                break;
            case ACTION_POLICY_CHANGED_LDP:
                items.set(antitheftPosition, createAntitheftItem());
                getAdapter().notifyItemChanged(antitheftPosition);
                break;
            case ACTION_POLICY_CHANGED_PWD:
                items.set(passwordPosition, createPasswordItem());
                getAdapter().notifyItemChanged(passwordPosition);
                break;
            case ACTION_POLICY_CHANGED_DPM:
                items.set(passwordPosition, createPasswordItem());
                getAdapter().notifyItemChanged(passwordPosition);
                items.set(antitheftPosition, createAntitheftItem());
                getAdapter().notifyItemChanged(antitheftPosition);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_settings);
        setupList();
        // Registered after setupList, so events that arrive later find the positions and adapter
        // already set.
        EventBus.getDefault().register(this);
        DalvavanServer.getInstance(this).pollAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate, which has just built the rows. Only later resumes
        // rebuild the password and anti-theft rows, picking up grants or settings changed
        // elsewhere.
        if (!firstResume) {
            items.set(passwordPosition, createPasswordItem());
            items.set(antitheftPosition, createAntitheftItem());
            adapter.notifyItemRangeChanged(passwordPosition, antitheftPosition);
        }
        firstResume = false;
    }

    /**
     * True until the first onResume has run.
     */
    public boolean firstResume = true;

    public void setupList() {
        initRecyclerView(R.id.rv_settings_0, R.drawable.ic_divider_with_margin, false);
        setupAdapter();
        initData();
        // The same list object is wrapped, so later in-place edits produce no new LiveData value
        // and rely on explicit adapter notifications instead.
        MutableLiveData<List<PolicyItem>> items = new MutableLiveData<>();
        items.setValue(this.items);
        observeItems(items);
    }

    /**
     * The row is shown checked only if anti-theft is on and both features 308 and 220 are enabled.
     * The fourth argument, `enabled`, is false when the policy is locked or admin is missing.
     */
    public final PolicyItem createAntitheftItem() {
        boolean adminEnabled = (ConfigKeys.isGranted(308)
                && ConfigKeys.isGranted(220));
        return new PolicyItem(
                getResources().getString(R.string.antitheft_policy),
                getResources().getString(R.string.antitheft_policy_summary),
                DeviceAdminComponents.isAntiTheftEnabled() && adminEnabled,
                !(DeviceAdminComponents.isPolicyLocked() || !adminEnabled),
                null,
                this::onAntitheftClick
        );
    }

    /**
     * Checked only when the password setting is on and feature 308 is granted. The switch is
     * disabled when the policy is locked or 308 is missing.
     */
    public final PolicyItem createPasswordItem() {
        boolean adminEnabled = ConfigKeys.isGranted(308);
        return new PolicyItem(
                getResources().getString(R.string.password_policy),
                getResources().getString(R.string.password_policy_summary),
                DeviceAdminComponents.isPasswordSetting() && adminEnabled,
                !(DeviceAdminComponents.isPolicyLocked() || !adminEnabled),
                null,
                this::onPasswordClick
        );
    }

    /**
     * Checked mirrors the real-time scan engine, and the switch is disabled while malware settings
     * are locked.
     */
    public final PolicyItem createAntimalwareItem() {
        return new PolicyItem(
                getResources().getString(R.string.antimalware_policy),
                getResources().getString(R.string.antimalware_policy_summary),
                ProtectionModules.ScanEngine2.isRealTimeScanEnabled(),
                !DeviceAdminComponents.isMalwareLocked(),
                null,
                this::onAntimalwareClick
        );
    }

    /**
     * Has a target activity and no listener, so bindItem shows an arrow instead of a switch and
     * taps go through onItemClicked. Its enabled value is never read.
     */
    public final PolicyItem createWebGuardItem() {
        return new PolicyItem(
                getResources().getString(R.string.web_guard),
                getResources().getString(R.string.wtp_policy_summary),
                WtpPreferences.isWrsEnabled(),
                DeviceAdminComponents.isMalwareLocked(),
                WtpSettingActivity.class,
                null
        );
    }

    public final void initData() {
        // Returns early when rows exist, so a repeated call neither duplicates rows nor moves the
        // recorded positions.
        if (items.size() > 0) {
            return;
        }
        // Each position is the list size just before its append. Web guard is added only when
        // isFeatureAvailable or isWrsEnabled holds.
        antimalwarePosition = items.size();
        items.add(antimalwarePosition, createAntimalwareItem());
        Log.error("Dalvavan.PolicyActivity", "initData, userId: " + UserUtil.getUserId());
        if (AppSettings.sPolicyConfig.isFeatureAvailable() || WtpPreferences.isWrsEnabled()) {
            webGuardPosition = items.size();
            items.add(webGuardPosition, createWebGuardItem());
        }
        passwordPosition = items.size();
        items.add(passwordPosition, createPasswordItem());
        antitheftPosition = items.size();
        items.add(antitheftPosition, createAntitheftItem());
    }

    private void onAntimalwareClick(View view) {
        // Inverts the engine's current state, not the switch's state. Example: scan on gives flag
        // false, which unchecks the row, turns scanning off and logs false.
        boolean flag = !ProtectionModules.ScanEngine2.isRealTimeScanEnabled();
        items.get(antimalwarePosition).setChecked(flag);
        ProtectionModules.settings.setRealtimeScanEnabled(flag);
        FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_RltScan_Click, flag);
    }

    private void onPasswordClick(View view) {
        // Targets the inverse of the effective state, meaning the setting and grant 308 together.
        // So with the setting on but 308 missing, isEnable is true. The setting is written before
        // any branch runs.
        boolean isEnable = !(DeviceAdminComponents.isPasswordSetting()
                && ConfigKeys.isGranted(308));
        FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_PwdSec_Click, isEnable);
        DeviceAdminComponents.setPasswordSetting(isEnable);
        try {
            // Turning on from an unchecked row opens the activity for feature 308 when it is not
            // granted; otherwise it applies the stored passcode payload. Turning off from a
            // checked row clears the passcode policy. Other combinations only update the row.
            if (isEnable && !items.get(passwordPosition).isChecked()) {
                if (!ConfigKeys.isGranted(
                        308)) {
                    Log.debug("PolicyFragment", "need device admin, startEnableAdminActivity()");
                    ConfigKeys.startActionActivity(
                            PolicyActivity.this,
                            308,
                            false,
                            true
                    );
                } else {
                    PasscodePolicy passcodePolicy = new PasscodePolicy(PolicyActivity.this);
                    passcodePolicy.applyPolicy(
                            passcodePolicy.loadPayload()
                    );
                }
            } else if (!isEnable && items.get(passwordPosition).isChecked()) {
                new PasscodePolicy(PolicyActivity.this).clearPasscodePolicy();
            }
            items.get(passwordPosition).setChecked(isEnable);
        } catch (Exception | com.pelsavio.dalvavan.server.foundation.Error e) {
            e.printStackTrace();
        }
    }

    private void onAntitheftClick(View view) {
        // Anti-theft counts as on only when features 308 and 220 are both granted, matching
        // createAntitheftItem.
        boolean adminEnabled = ConfigKeys.isGranted(308)
                && ConfigKeys.isGranted(220);
        boolean isEnable = !(DeviceAdminComponents.isAntiTheftEnabled() && adminEnabled);
        FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_LDP_Click, isEnable);
        try {
            if (isEnable && !items.get(antitheftPosition).isChecked()) {
                // Requests only the missing grants. For example, with 308 granted and 220 not,
                // fIds is [220]; with both granted, an empty list is still passed.
                ArrayList<Integer> fIds = new ArrayList<>();
                if (!ConfigKeys.isGranted(308)) {
                    fIds.add(308);
                }
                if (!ConfigKeys.isGranted(220)) {
                    fIds.add(220);
                }
                ConfigKeys.requestPermissions(
                        PolicyActivity.this,
                        fIds,
                        false, true
                );
                Log.debug("PolicyFragment", "need device admin, startEnableAdminActivity()");
            }
            // Row and setting take the new value whatever the request's outcome.
            // createAntitheftItem recomputes the checked state from the grants on the next
            // rebuild.
            items.get(antitheftPosition).setChecked(isEnable);
            DeviceAdminComponents.setAntiTheftEnabled(isEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One list row. A non-null activityClass marks a navigation row; otherwise clickListener
     * drives a switch shown from checked and enabled. Only checked is changed after construction
     * here.
     */
    public static class PolicyItem {
        public final String title;
        public final String summary;
        public final Class<?> activityClass;
        public final View.OnClickListener clickListener;
        public boolean checked;
        public boolean enabled;

        public PolicyItem(
                String title,
                String summary,
                boolean checked,
                boolean enabled,
                Class<?> activityClass,
                View.OnClickListener clickListener
        ) {
            this.title = title;
            this.checked = checked;
            this.enabled = enabled;
            this.activityClass = activityClass;
            this.clickListener = clickListener;
            this.summary = summary;
        }

        /**
         * Static accessors used by the adapter and onItemClicked, each reading the matching field
         * of the given item.
         */
        public static Class getActivityClass(PolicyItem item) {
            return item.activityClass;
        }

        public static String getTitle(PolicyItem item) {
            return item.title;
        }

        public static String getSummary(PolicyItem item) {
            return item.summary;
        }

        public Class<?> getTargetActivity() {
            return activityClass;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

    public void setupAdapter() {
        setAdapter(new CommonAdapter<PolicyItem>(this, R.layout.policy_item) {
            @Override
            public void bindItem(CommonViewHolder holder, PolicyItem item, List<Object> payloads) {
                holder.setText(R.id.tv_title, PolicyItem.getTitle(item));
                holder.setText(R.id.tv_desc, PolicyItem.getSummary(item));
                holder.getItemView().setClickable(item.getTargetActivity() != null);
                holder.getItemView().setEnabled(item.getTargetActivity() != null);
                if (item.getTargetActivity() == null) {
                    holder.setVisibility(R.id.iv_further, View.GONE);
                    holder.setVisibility(R.id.cb_check, View.VISIBLE);
                    SwitchCompat checkBox = (SwitchCompat) holder.getView(R.id.cb_check);
                    checkBox.setOnClickListener(item.getClickListener());
                    checkBox.setChecked(item.isChecked());
                    checkBox.setEnabled(item.isEnabled());
                } else {
                    holder.setVisibility(R.id.iv_further, View.VISIBLE);
                    holder.setVisibility(R.id.cb_check, View.GONE);
                }
            }
        });
    }

    @Override
    public void onItemCountChanged(int count) {
    }

    @Override
    public void onItemClicked(View view, Object obj, int position) {
        // Only navigation rows start an activity; the cast relies on the adapter holding only
        // PolicyItem objects.
        PolicyItem item = (PolicyItem) obj;
        if (PolicyItem.getActivityClass(item) != null) {
            startActivity(new Intent(this, PolicyItem.getActivityClass(item)));
        }
    }
}
