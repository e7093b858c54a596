/*
 * Builds a settings screen as two RecyclerView sections of SettingType rows, with the row set and
 * order chosen by product code. initSections copies each section's types into sectionLists and
 * attaches a CommonAdapter whose bindItem calls bindSettingItem. bindSettingItem fills the title,
 * subtitle, icon and enabled state from getTitle, getSubtitle, getIconRes and hasAction. A row
 * click goes to onSettingClicked, which opens an activity, shows a single-choice dialog, or
 * toggles log collection and then redraws that row through findSectionIndex. Sections from
 * getFirstSectionIndex onward are visible only in debug mode, rechecked in onCreateView and
 * onResume.
 */
package com.pelsavio.entsecurity.common.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.support.ConfirmUploadLog;
import com.pelsavio.entsecurity.common.support.LogHistoryActivity;
import com.pelsavio.entsecurity.common.ui.AboutActivity;
import com.pelsavio.entsecurity.common.ui.security.ScanSettingActivity;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.entsecurity.common.vpn.VpnAppsActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ui.ApprovedAppsActivity;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.about.AppInfo;
import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.click.DividerDecoration;
import app.core.AppPrefs;
import app.token.SaasNetApi;
import app.support.BackgroundExecutor;
import agent.core.AppSettings;
import support.LogCollectionController;

public class SettingsFragment extends Fragment {

    /**
     * Runs off the main thread after a ZTSA mode change. It asks for a fresh ZTSA status only when
     * the newly saved mode counts as ZTSA mode, and does nothing otherwise.
     */
    public static void resetSaasState() {
        if (SaaSConst.isZtsaMode()) {
            SaasNetApi.requestZtsaStatus(false);
        }
    }

    /**
     * Identifies each settings row. The same value drives the title, subtitle, icon, click
     * behavior and which section the row is placed in.
     */
    public enum SettingType {
        ZTSA_MODE,

        VPN_APPS,
        About,
        Account,
        Help,
        Policy,
        ApprovedApps,
        CollectLog,
        LogHistory,
        LogLevel,
        SecuritySetting,
        Uninstall;

    }

    /**
     * Default layout, used for every product except DALVAVAN: section 0 holds the general rows and
     * section 1 holds the debug-only rows.
     */
    public static final SettingType[][] defaultSections = new SettingType[][] {
            {SettingType.Account, SettingType.About, SettingType.CollectLog, SettingType.LogHistory,}
            ,
            {SettingType.LogLevel, SettingType.Policy, SettingType.ZTSA_MODE, SettingType.VPN_APPS, SettingType.ApprovedApps}
    };


    /**
     * DALVAVAN layout, which has a different row set and order. Like the default, it has exactly
     * two sections, which matches the two RecyclerViews that initSections looks up.
     */
    public static final SettingType[][] dalvavanSections = new SettingType[][] {
            {SettingType.SecuritySetting, SettingType.Policy, SettingType.About, SettingType.CollectLog, SettingType.LogHistory, SettingType.Uninstall,},
            {SettingType.Account, SettingType.Help, SettingType.LogLevel}
    };

    /**
     * DALVAVAN installs get a different row set and order. Everything else uses the default layout.
     */
    public static SettingType[][] getSectionsForProduct() {
        return PreferenceStore.getProductCode() == Const.ProductCode.DALVAVAN ? dalvavanSections : defaultSections;
    }

    /* ------------------------------- Section-based List View ------------------------------- */
    public static final int sectionCount = getSectionsForProduct().length;
    public final RecyclerView[] recyclerViews = new RecyclerView[sectionCount];
    public final CommonAdapter[] adapters = new CommonAdapter[sectionCount];
    /**
     * Filled by initSections. Each list is the adapter's backing data, so findSectionIndex and
     * indexOf give adapter positions directly.
     */
    public final List<SettingType>[] sectionLists = new List[sectionCount];

    /**
     * Linear search over the sections for the one whose list contains the type. If no list
     * contains it, the result is section 0. The method needs initSections to have run first,
     * because sectionLists entries are null before that.
     */
    public final int findSectionIndex(SettingType dataType) {
        for (int i = 0; i < sectionCount; i++) {
            if (sectionLists[i].contains(dataType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The section index is looked up up front so the CollectLog branch can redraw its own row in
     * the right adapter. Account does nothing, because hasAction disables that row.
     */
    private void onSettingClicked(SettingType dataType, View view) {
        Context context = getActivity();
        int sectionIndex = findSectionIndex(dataType);
        switch (dataType) {
            case Account:
            {
                break;
            }
            case SecuritySetting:
            {
                startActivity(new Intent(requireActivity(), ScanSettingActivity.class));
                break;
            }
            case Uninstall:
            {
                FirebaseTracker.logAction(FirebaseTracker.Action.EV_Uninstall_Click);
                AppSettings.sUnifiedAgent.uninstall(requireActivity());
                break;
            }
            case Help:
            {
                FirebaseTracker.logAction(FirebaseTracker.Action.EV_Help_Click);
                String url = AppSettings.sPolicyConfig.getHelpUrl(context);
                CommonWebview.startWithBackground(context, R.string.help, url);
                break;
            }
            case Policy:
            {
                AppSettings.sUnifiedAgent.openPolicy(requireContext());
                break;
            }
            case About:
            {
                startActivity(new Intent(requireActivity(), AboutActivity.class));
                break;
            }
            case VPN_APPS:
            {
                startActivity(new Intent(requireActivity(), VpnAppsActivity.class));
                break;
            }
            case ApprovedApps:
            {
                startActivity(new Intent(requireActivity(), ApprovedAppsActivity.class));
                break;
            }
            case ZTSA_MODE:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.LightDarkAlert);
                builder.setTitle(getTitle(dataType));
                String[] modes = new String[] {"Auto Detected", "Enabled", "Disabled", "EnabledWithoutEnrolledUser"};
                int selectedIdx = SaaSConst.savedMode.ordinal();
                builder.setSingleChoiceItems(modes, selectedIdx, (dialog, which) -> {
                    // Picking the item that is already selected only closes the dialog, so no ZTSA
                    // state is reset.
                    if (selectedIdx != which) {
                        // Reset ZTSA state
                        ZtsaPreferences.setZtnpCookie(null);
                        ZtsaPreferences.setSwgCookie(null);
                        ZtsaPreferences.setSwgToken(null);
                        ZtsaPreferences.clearUser();

                        // Updates the in-memory SaaSConst.savedMode and the persisted mode in one
                        // assignment. Later checks in this lambda read the new value.
                        ZtsaPreferences.setZtsaMode(SaaSConst.savedMode = SaaSConst.ZTSA_MODE.values()[which]);

                        // Stops the VPN and posts an accessibility-status event so subscribers
                        // refresh for the new mode.
                        VpnUtil.stopVpn(getActivity());
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_A11Y_STATUS));

                        // Reset input email
                        SaaSConst.ZTSA_MODE savedMode = SaaSConst.savedMode;
                        if (savedMode == SaaSConst.ZTSA_MODE.EnabledWithoutEnrolledUser) {
                            // Without an enrolled user, any stored input email is cleared.
                            PreferenceStore.setInputEmail(null);
                        } else {
                            PreferenceStore.setInputEmail(PreferenceStore.getInputEmail());    // Keep current email address
                        }

                        // Agents are stopped when the new mode is no longer ZTSA, or is
                        // EnabledWithoutEnrolledUser. Only the agents whose preference reports
                        // them as connected are unbound.
                        if (!SaaSConst.isZtsaMode() || SaaSConst.savedMode == SaaSConst.ZTSA_MODE.EnabledWithoutEnrolledUser) {
                            // Stop and unbind SWG agent
                            if (ZtsaPreferences.isSwgConnected()) {
                                com.pelsavio.entsecurity.saas.ztsa.SwgAgent.stopAndUnbind(AppInfo.appContext, "Ztsa Mode Changed");
                            }
                            // Stop and unbind ZTNP agent
                            if (ZtsaPreferences.isZtnpConnected()) {
                                com.pelsavio.entsecurity.saas.ztsa.ZtnpAgent.stopAndUnbind("Ztsa Mode Changed", false);
                            }
                        }
                        // The status request runs on a background thread, presumably because it is
                        // a network call made through SaasNetApi.
                        BackgroundExecutor.execute(com.pelsavio.entsecurity.common.ui.main.SettingsFragment::resetSaasState);

                        // finish() only schedules the close, so getActivity() is still usable to
                        // start a fresh MainActivity that rebuilds the UI under the new mode.
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.create().show();
                break;
            }
            case LogLevel:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.LightDarkAlert);
                builder.setTitle(getTitle(dataType));
                // The index picked here is passed straight to Log.setMinLevel, and getMinLevel
                // preselects an item. Picking "Info", for example, calls setMinLevel(2).
                String[] menuItems = new String[] {"Verbose", "Debug", "Info", "Warn"};
                int selectedIdx = Log.getMinLevel();
                builder.setSingleChoiceItems(menuItems, selectedIdx, (dialog, which) -> {
                    if (selectedIdx != which) {
                        Log.setMinLevel(which);
                    }
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.create().show();
                break;
            }
            case CollectLog:
            {
                // AppInfo.initialized works as the collecting/not-collecting flag. The first
                // compareAndSet starts collection only if the flag was false, and the second stops
                // it only if the flag was true. If neither swap succeeds, nothing toggles and only
                // the row is redrawn.
                if (AppInfo.initialized.compareAndSet(false, true)) {
                    FirebaseTracker.logAction(FirebaseTracker.Action.EV_CollectLogs_Click);
                    if (!AppInfo.debugMode) {
                        // Outside debug mode, collection lowers the minimum level to 1, which is
                        // the "Debug" entry in the Log Level menu. Stopping collection sets it
                        // back to 2, which is "Info".
                        Log.setMinLevel(1);
                    }
                    // Turn on log collection
                    LogCollectionController.startCollection(requireContext(), true, true);
                } else if (AppInfo.initialized.compareAndSet(true, false)) {
                    FirebaseTracker.logAction(FirebaseTracker.Action.EV_StpCltLogs_Click);
                    // Turn off log collection
                    LogCollectionController.stopCollection(requireContext(), true);
                    // After collection stops, the log-upload confirmation screen is opened.
                    ConfirmUploadLog.start(requireContext(), null, true);
                    if (!AppInfo.debugMode) {
                        Log.setMinLevel(2);
                    }
                }

                // Update CollectLog text resource
                adapters[sectionIndex].notifyItemChanged(sectionLists[sectionIndex].indexOf(SettingType.CollectLog));
                break;
            }
            case LogHistory:
            {
                Intent intent = new Intent(requireActivity(), LogHistoryActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Section 0 is always shown. Sections from index 1 up to sectionCount are shown only when
     * AppInfo.debugMode is set, so a change in debug mode takes effect on the next onResume.
     */
    public void refreshSectionVisibility() {
        for (int i = getFirstSectionIndex(); i < sectionCount; ++i) {
            recyclerViews[i].setVisibility(AppInfo.debugMode ? View.VISIBLE : View.GONE);
        }
    }

    /* ------------------------------ Binding data to view resource ------------------------------ */
    public final void bindSettingItem(CommonViewHolder holder, SettingType type) {
        holder.setText(R.id.tv_title, getTitle(type));
        holder.setVisibility(R.id.tv_desc, TextUtils.isEmpty(getSubtitle(type)) ? View.GONE : View.VISIBLE);
        holder.setText(R.id.tv_desc, getSubtitle(type));
        holder.setImageRes(R.id.img_icon, getIconRes(type));
        holder.setVisibility(R.id.img_action, hasAction(type) ? View.VISIBLE : View.GONE);
        holder.setEnabled(R.id.ly_body, hasAction(type));
        holder.setOnClickListener(R.id.ly_body, (v) -> onSettingClicked(type, v));
    }

    /**
     * Account is the only type that returns false. Every other type, including those not listed,
     * falls through to the default and returns true.
     */
    public final boolean hasAction(SettingType dataType) {
        switch (dataType) {
            case Account:
            {
                return false;
            }
            case VPN_APPS:
            case SecuritySetting:
            case Uninstall:
            case Help:
            case Policy:
            case About:
            default:
            {
                return true;
            }
        }
    }

    /**
     * Only Account has a subtitle. It shows the logged-in email first, then the ZTSA user if one
     * is set, and otherwise the input email. Every other type returns null, which hides the
     * description view.
     */
    public final String getSubtitle(SettingType dataType) {
        switch (dataType) {
            case Account:
                if (AppPrefs.isLoggedIn()) {
                    return com.pelsavio.unified.helpers.PreferenceStore.getEmail();
                } else if (!TextUtils.isEmpty(ZtsaPreferences.getZtsaUser())) {
                    return ZtsaPreferences.getZtsaUser();
                } else {
                    return PreferenceStore.getInputEmail();
                }
        }
        return null;
    }

    /* ------------------------------------- Override Method ------------------------------------- */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        initSections(view);

        // Applies debug-only visibility as soon as the sections exist, before the view is
        // returned.
        refreshSectionVisibility();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecks debug mode each time the fragment returns to the foreground.
        refreshSectionVisibility();
    }

    /* ---------------------------------- Get resource string ---------------------------------- */
    public final int getIconRes(SettingType dataType) {
        switch (dataType) {
            case Account:
                return R.drawable.ic_account;
            case SecuritySetting:
                return R.drawable.ic_settings;
            case Uninstall:
                return R.drawable.ic_uninstall;
            case Help:
                return R.drawable.ic_help;
            case Policy:
                return R.drawable.ic_policy;
            case CollectLog:
                return R.drawable.ic_log;
            case LogHistory:
                return R.drawable.ic_log_history;
            default:
                return R.drawable.ic_info;
        }
    }

    public final String getTitle(SettingType dataType) {
        switch (dataType) {
            case Account:
                return getString(R.string.account_only);
            case SecuritySetting:
                return getString(R.string.security_settings);
            case Uninstall:
                return getString(R.string.uninstall);
            case Help:
                return getString(R.string.help);
            case Policy:
                return getString(R.string.policy);
            case CollectLog:
                // The CollectLog label reflects whether collection is currently on.
                return (AppInfo.initialized.get() ? getString(R.string.stop_and_upload_log) :
                        getString(R.string.collect_log));
            case LogHistory:
                return getString(R.string.log_history);
            case ZTSA_MODE:
                // Appends the enum's string form of the saved mode, so the row shows the current
                // selection.
                return getString(R.string.ztsa_mode) + ": " + SaaSConst.savedMode;
            case VPN_APPS:
                return getString(R.string.vpn_affected_apps);
            case ApprovedApps:
                return getString(R.string.approved_apps);
            case LogLevel:
                return "Log Level";
            // The default comes before About in source order, but switch matching is by label, so
            // About still returns its own string. Only types without a case get an empty title.
            default:
                return "";
            case About:
                return getString(R.string.about);
        }
    }

    /* --------------------------------------- Init sections --------------------------------------- */
    public final void initSections(View view){
        recyclerViews[0] = view.findViewById(R.id.rv_settings_0);
        recyclerViews[1] = view.findViewById(R.id.rv_settings_1);

        for (int i = 0; i < getSectionsForProduct().length; i++) {
            sectionLists[i] = new ArrayList();
            sectionLists[i].addAll(Arrays.asList(getSectionsForProduct()[i]));

            recyclerViews[i].setLayoutManager(new LinearLayoutManager(getActivity()));

            DividerDecoration divider = new DividerDecoration(requireActivity(), LinearLayoutManager.VERTICAL, false);
            // requireNonNull fails early if the divider drawable can't be resolved.
            divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_divider_with_margin)));
            recyclerViews[i].addItemDecoration(divider);

            adapters[i] = new CommonAdapter<SettingType>(getActivity(), R.layout.settings_item, sectionLists[i]) {
                @Override
                public void bindItem(CommonViewHolder holder, SettingType item, List<Object> payloads) {
                    bindSettingItem(holder, item);
                }
            };
            recyclerViews[i].setAdapter(adapters[i]);
        }
    }

    /**
     * Index of the first debug-only section, used by refreshSectionVisibility.
     */
    public static int getFirstSectionIndex() {
        return 1;
    }
}
