/*
 * Shows the web protection screen, with a VPN switch, an accessibility switch and a bottom sheet
 * listing the apps covered. onCreateView decides which rows appear from the policy and app support
 * flags. It fills appList from the VPN's supported apps plus installed default browsers, and sets
 * the switches from stored preferences and live service state. onResume re-reads the switch
 * states, and a local broadcast receiver, registered in onCreateView and removed in onDestroy,
 * updates the VPN switch whenever the VPN changes state. Switch clicks write the preference first,
 * then start or stop the service and report the action through SaasNetApi.
 */
package com.pelsavio.entsecurity.common.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.unified.helpers.FirebaseTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.click.DividerDecoration;
import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;
import app.zenderen.PackageUtil;
import app.about.AppInfo;
import app.token.SaasNetApi;
import app.evdevan.WtpPreferences;
import app.permission.ConfigKeys;
import agent.core.AppSettings;

public class WtpFragment extends Fragment {
    private static final String TAG = "WtpFragment";
    /**
     * Browsers appended to the app list when app support is on, but only if they are installed,
     * not disabled, and not already listed.
     */
    public static final String[] browserPackages = new String[] {
            "com.android.chrome",
            "com.sec.android.app.sbrowser"
    };

    public BottomSheetBehavior<View> bottomSheet;
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    public final ArrayList<String> appList = new ArrayList<>();

    public SwitchCompat a11ySwitch;
    public SwitchCompat vpnSwitch;

    @Override
    public void onAttach(@NonNull Context context) {
        Log.info(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG, "onCreate " + getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_wtp, container, false);
        view.findViewById(R.id.ly_vpn).setVisibility(AppSettings.sPolicyConfig.isVpnSupported() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ly_a11y).setVisibility(ConfigKeys.isAppSupported() ? View.VISIBLE : View.GONE);

        a11ySwitch = view.findViewById(R.id.switcher_a11y);
        vpnSwitch = view.findViewById(R.id.switcher_vpn);

        ((TextView)view.findViewById(R.id.tv_wtp_desc)).setText(getString(R.string.web_guard_desc, getString(AppSettings.sPolicyConfig.isVpnSupported() ? (ConfigKeys.isAppSupported() ? R.string.vpn_a11y : R.string.vpn) : R.string.accessibility)));
        if (!ConfigKeys.isAppSupported()) {
            view.findViewById(R.id.ly_a11y).setVisibility(View.GONE);
        }

        a11ySwitch.setOnClickListener(this::onA11ySwitchClick);
        vpnSwitch.setOnClickListener(this::onVpnSwitchClick);

        // Shown as on only when both the stored WRS preference and the live accessibility service
        // are on.
        a11ySwitch.setChecked(WtpPreferences.isWrsEnabled() && TmA11yService.isAccessibilityEnabled(requireActivity()));
        // The switch is disabled only when the service is already on and policy forbids toggling.
        // So enabling is always possible, but disabling depends on policy.
        a11ySwitch.setEnabled(AppSettings.sPolicyConfig.canToggleA11y() || !TmA11yService.isAccessibilityEnabled(requireActivity()));

        // While the VPN is switching, the checked state is left untouched. vpnStateReceiver sets
        // it once the transition ends.
        if (!VpnUtil.isTransitioning()) {
            vpnSwitch.setChecked(WtpPreferences.isVpnEnabled() && VpnUtil.isTmVpnRunning());
        }

        setupBottomSheet(view);
        setupAppList(view);

        view.findViewById(R.id.img_wtp_history).setOnClickListener(this::onHistoryClick);
        view.findViewById(R.id.tv_supported_apps).setOnClickListener(this::onSupportedAppsClick);

        // With no supported apps there is nothing to protect, so the VPN switch starts disabled.
        vpnSwitch.setEnabled(appList.size() > 0);

        registerVpnReceiver();
        return view;
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        super.onDestroy();
        // Unregistered here instead of in onDestroyView, matching the registration made in
        // onCreateView.
        unregisterVpnReceiver();
    }

    @Override
    public void onDestroyView() {
        Log.info(TAG, "onDestroyView");
        super.onDestroyView();

        // Removes the same callback instance that setupBottomSheet stored. Both fields are null if
        // setupBottomSheet never ran.
        if (bottomSheet != null && bottomSheetCallback != null) {
            bottomSheet.removeBottomSheetCallback(bottomSheetCallback);
        }
    }

    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();
        a11ySwitch.setChecked(WtpPreferences.isWrsEnabled() && TmA11yService.isAccessibilityEnabled(requireActivity()));
        a11ySwitch.setEnabled(AppSettings.sPolicyConfig.canToggleA11y() || !TmA11yService.isAccessibilityEnabled(requireActivity()));

        if (!VpnUtil.isTransitioning()) {
            vpnSwitch.setChecked(WtpPreferences.isVpnEnabled() && VpnUtil.isTmVpnRunning());
        }
    }

    public final void setupBottomSheet(View view) {
        // init the bottom sheet behavior
        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.wtp_bottomSheet));
        bottomSheet.setFitToContents(false);
        // A smaller half-expanded height is used when both the VPN and accessibility rows are
        // visible.
        bottomSheet.setHalfExpandedRatio((AppSettings.sPolicyConfig.isVpnSupported() && ConfigKeys.isAppSupported()) ? 0.33f : 0.43f);

        // check if the device is small
        try {
            @SuppressWarnings("ConstantConditions")
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Screen height is converted from pixels to dp for the 500 dp threshold. Any exception
            // skips this check.
            float windowHeight = AndroidUtils.pxToDp(getContext(), metrics.heightPixels);
            Log.info(TAG, "onCreateView, windowHeight: " + windowHeight);
            if (windowHeight < 500) {
                /* collapsed if window height < 500 dp */
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception ignored) {}

        // add listener for bottom sheet swipe
        bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
            }
        };
        // The callback is kept in a field so onDestroyView can remove it.
        bottomSheet.addBottomSheetCallback(bottomSheetCallback);

        bottomSheet.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    public final void setupAppList(View view) {
        // Cleared first so a repeated call rebuilds the list instead of appending duplicates. VPN
        // apps come first, and browsers are added after them.
        appList.clear();
        if (AppSettings.sPolicyConfig.isVpnSupported())
            appList.addAll(VpnUtil.getSupportedApps(requireContext()));

        if (ConfigKeys.isAppSupported()) {
            // Add default browsers if they are not in the list
            for (String browser : browserPackages)
            {
                if (!appList.contains(browser) && PackageUtil.isPackageInstalled(requireActivity(), browser) && !PackageUtil.isAppDisabled(requireActivity(), browser))
                    appList.add(browser);
            }
        }

        RecyclerView rvList = view.findViewById(R.id.rv_wtp_apps);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setItemAnimator(new DefaultItemAnimator());
        DividerDecoration divider = new DividerDecoration(requireActivity(), LinearLayoutManager.VERTICAL, false);
        divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_divider_with_margin)));
        rvList.addItemDecoration(divider);

        CommonAdapter<String> adapter = new CommonAdapter<String>(requireActivity(), R.layout.wtp_child_item, appList) {
            @Override
            public void bindItem(CommonViewHolder holder, String item, List<Object> payloads) {
                holder.setText(R.id.tv_title, AppListUtil.getAppLabel(item));

                Drawable icon = AppListUtil.getAppIcon(item);
                // Scales the icon to 24. A null result falls back to the generic Android icon.
                Drawable icon2 = AndroidUtils.scaleDrawable(AppInfo.appContext, icon, 24);
                if (icon2 == null) {
                    holder.setImageRes(R.id.img_icon, R.drawable.ic_android);
                } else {
                    holder.setImageDrawable(R.id.img_icon, icon2);
                }
            }
        };

        rvList.setAdapter(adapter);
    }

    // Listen for VPN state changes
    public final void registerVpnReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_TMVPN_STATE_CHANGE");
        // A local receiver for the VPN state-change action, handled by vpnStateReceiver.
        AndroidUtils.registerLocalReceiver(getActivity(), vpnStateReceiver, intentFilter);
    }

    public final void unregisterVpnReceiver() {
        AndroidUtils.unregisterLocalReceiver(getActivity(), vpnStateReceiver);
    }

    private void onHistoryClick(View view) {
        Intent intent = new Intent(requireActivity(), WtpHistoryActivity.class);
        startActivity(intent);
    }

    private void onSupportedAppsClick(View view) {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        FirebaseTracker.logAction(FirebaseTracker.Action.EV_SptApps_Click);
    }

    private void onVpnSwitchClick(View view) {
        // Check vpn state
        if (VpnUtil.isTransitioning()) {
            Toast.makeText(requireContext(), R.string.vpn_switching, Toast.LENGTH_LONG).show();
            return;
        } else if (VpnUtil.isTmVpnRunning()) {
            // The preference is written before the VPN is stopped or started, so it records what
            // the user asked for.
            WtpPreferences.setVpnStatus(false);
            VpnUtil.stopVpn(requireActivity());
            SaasNetApi.logTakeAction("tm_vpn", "click to stop");
        } else {
            WtpPreferences.setVpnStatus(true);
            // Starts the VPN for a fresh copy of the currently supported apps.
            VpnUtil.startVpn(new ArrayList<>(VpnUtil.getSupportedApps(requireActivity())), requireActivity());
            SaasNetApi.logTakeAction("tm_vpn", "click to start");
        }
        // Resyncs the switch with the actual running state. If the start or stop is still in
        // progress, the receiver corrects the switch when the state broadcast arrives.
        vpnSwitch.setChecked(VpnUtil.isTmVpnRunning());
    }

    private void onA11ySwitchClick(View view) {
        // If the service is on, a click only clears the WRS preference, and only when policy
        // allows. The service itself is left enabled. If policy forbids it, the click does
        // nothing.
        if (TmA11yService.isAccessibilityEnabled(AppInfo.appContext)) {
            if (AppSettings.sPolicyConfig.canToggleA11y()) {
                WtpPreferences.setWrsStatus(false);
                SaasNetApi.logTakeAction("tm_a11y", "click to disable");
            }
        } else {
            WtpPreferences.setWrsStatus(true);
            SaasNetApi.logTakeAction("tm_a11y", "click to enable");
            try {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    // The switch is reset to off until the user actually grants accessibility.
                    // onResume sets it again from the live state. This only happens when a
                    // MainActivity instance is available to start the action activity.
                    a11ySwitch.setChecked(false);
                    ConfigKeys.startActionActivity(activity, 305, false, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Listening to vpn state settings
    public final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are VpnState ordinals indexed into values(). A missing extra maps to the
            // first state. The previous state is only logged.
            VpnUtil.VpnState currentState = VpnUtil.VpnState.values()[intent.getIntExtra("EXTRA_VPN_STATE", 0)];
            VpnUtil.VpnState previousState = VpnUtil.VpnState.values()[intent.getIntExtra("EXTRA_VPN_PREVIOUS_STATE", 0)];
            Log.debug("VPN", "onReceive: " + intent.getAction() + ", State: " + previousState + " --> " + currentState);

            // Each non-transitioning broadcast re-enables the switch and sets it from whether the
            // VPN is running.
            if (!VpnUtil.isTransitioning()) {
                vpnSwitch.setEnabled(true);
                vpnSwitch.setChecked(VpnUtil.isTmVpnRunning());
            }
        }
    };
}
