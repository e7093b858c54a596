/*
 * Drives the zero-trust access screen: a VPN on/off switch, a private-access (ZTNP) status card, a
 * public-access (SWG) status card with a temporary-bypass key dialog, and a corporate-apps entry.
 * onCreateView binds every view field, registers for EventBus events and a local VPN-state
 * broadcast, and paints the cards once. Later repaints come from three paths that all end in the
 * same update methods: ZtsaEvent and BaseEvent handlers, the broadcast receiver, and the click
 * handlers. The tempBypass flag and the single CountDownTimer are shared by the dialog, the click
 * handler and the timer tick. The static lastSyncTime is shared by all instances of the fragment.
 */
package com.pelsavio.entsecurity.saas.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.wtp.WtpHistoryActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpAgent;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpCallbacks;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpResourcesActivity;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaEvent;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.entsecurity.saas.ztsa.SwgAgent;
import com.pelsavio.entsecurity.saas.ztsa.SwgCallbacks;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.unified.helpers.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.support.BackgroundExecutor;

import java.text.DateFormat;
import java.util.ArrayList;

import app.about.AppInfo;
import app.about.DeviceUtils;
import app.core.AppPrefs;
import app.launch.AbTestConfig;
import app.zenderen.AndroidUtils;
import app.token.ProtectionState;
import app.token.SaasNetApi;
import app.evdevan.WtpPreferences;

import org.greenrobot.eventbus.ThreadMode;

public class ZtsaFragment extends Fragment {
    private static final String TAG = "ZtsaFragment";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in int arithmetic. The
     * timer's length only bounds how long it keeps polling.
     */
    private static final long TIMER_COUNTDOWN = 24 * 60 * 60 * 1000;
    /**
     * Polls every 10,000 ms, so a bypass that expires is noticed within about ten seconds.
     */
    private static final long TIMER_INTERVAL = 10 * 1000;

    /**
     * These view fields are assigned only in onCreateView, and the update methods dereference them
     * directly, so none of the update methods may run before the view exists.
     */
    public View privateAccessLayout;
    public View publicAccessLayout;

    public ImageView privateAccessIcon;
    public ImageView publicAccessIcon;

    public TextView privateAccessStatus;
    public TextView publicAccessStatus;

    public TextView privateAccessTitle;
    public TextView publicAccessTitle;

    public TextView privateAccessMsg;
    public TextView publicAccessMsg;

    public Button privateAccessAction;
    public Button publicAccessAction;

    public SwitchCompat vpnSwitch;
    public TextView wtpStatusText;

    public View corpAppsLayout;
    public TextView corpAppsTitle;
    public TextView corpAppsDesc;
    public ImageView corpAppsIcon;

    /**
     * Holds at most one running timer, because startTimer cancels any previous one and cancelTimer
     * sets the field back to null.
     */
    public CountDownTimer timer = null;
    /**
     * Last bypass state this fragment knows about. It is set when the view is created, set by
     * validateBypassKey, and cleared when the bypass is disabled. The timer tick compares it with
     * the stored preference.
     */
    public boolean tempBypass = false;
    /**
     * Static millisecond timestamp shared by every instance. Its zero start value means the first
     * view creation always triggers a sync.
     */
    public static long lastSyncTime;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.info(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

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
        // The guard is needed because onCreateView can run again on the same instance after
        // onDestroyView, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        View view = inflater.inflate(R.layout.fragment_ztsa, container, false);

        // Init temp bypass timer for SWG
        tempBypass = ZtsaPreferences.isSwgBypassValid();
        if (tempBypass) {
            startTimer();
        }

        vpnSwitch = view.findViewById(R.id.switcher_vpn);
        wtpStatusText = view.findViewById(R.id.tv_wtp_status);
        // While the VPN is mid-transition the switch is left alone, and the broadcast receiver
        // sets it once the state settles. Otherwise it shows on only if the user preference is on
        // and the VPN is actually running.
        if (!VpnUtil.isTransitioning()) {
            updateVpnSwitch(WtpPreferences.isVpnEnabled() && VpnUtil.isTmVpnRunning());
        }
        vpnSwitch.setOnClickListener(this::onVpnSwitchClick);

        ImageView wtpHistoryButton = view.findViewById(R.id.img_wtp_history);
        wtpHistoryButton.setOnClickListener(this::onWtpHistoryClick);

        privateAccessLayout = view.findViewById(R.id.ly_private_access_status);
        publicAccessLayout = view.findViewById(R.id.ly_public_access_status);

        privateAccessIcon = view.findViewById(R.id.img_private_access_status);
        publicAccessIcon = view.findViewById(R.id.img_public_access_status);

        privateAccessStatus = view.findViewById(R.id.tv_private_access_status);
        publicAccessStatus = view.findViewById(R.id.tv_public_access_status);

        privateAccessMsg = view.findViewById(R.id.tv_private_access_msg);
        publicAccessMsg = view.findViewById(R.id.tv_public_access_msg);

        privateAccessTitle = view.findViewById(R.id.tv_private_access_title);
        publicAccessTitle = view.findViewById(R.id.tv_public_access_title);

        privateAccessAction = view.findViewById(R.id.btn_private_access_action);
        publicAccessAction = view.findViewById(R.id.btn_public_access_action);

        corpAppsLayout = view.findViewById(R.id.ly_corp_apps);
        corpAppsTitle = view.findViewById(R.id.tv_corp_apps_title);
        corpAppsDesc = view.findViewById(R.id.tv_corp_apps_desc);
        corpAppsIcon = view.findViewById(R.id.img_corp_apps_desc);
        corpAppsLayout.setOnClickListener(this::onCorpAppsClick);

        privateAccessAction.setOnClickListener(this::onPrivateAccessClick);
        publicAccessAction.setOnClickListener(this::onPublicAccessClick);

        // Both cards are painted only after every field above is bound, because the update methods
        // touch all of them.
        updatePrivateAccessUi();
        updatePublicAccessUi();

        // The switch stays usable in debug mode, when protection is not activated, or while the VPN is off
        vpnSwitch.setEnabled(AppInfo.debugMode || !ProtectionState.getInstance().isActivated() || !VpnUtil.isTmVpnRunning());

        // Registered each time the view is created, and unregistered in onDestroy.
        registerVpnReceiver();

        // Throttles remote refreshes to one per 60,000 ms across instances. If the last sync was
        // 30 s ago nothing happens; at 90 s the timestamp moves to now, a status request runs on
        // the background executor, and the remote config fetch is started.
        if (TimeUtils.now() - lastSyncTime > 60000L) {
            lastSyncTime = TimeUtils.now();
            BackgroundExecutor.execute(ZtsaFragment::resetRefreshFlag);
            AbTestConfig.fetchRemoteConfig(getContext());
        }

        return view;
    }

    /**
     * A click during a VPN transition only shows a toast. Otherwise the click flips the stored
     * preference and the VPN together, logs the action, and syncs the switch.
     */
    private void onVpnSwitchClick(View v) {
        if (VpnUtil.isTransitioning()) {
            Toast.makeText(requireContext(), R.string.vpn_switching, Toast.LENGTH_LONG).show();
        } else {
            if (VpnUtil.isTmVpnRunning()) {
                // The preference is written before stop/start, so the saved choice matches what
                // the user asked for, whatever the outcome.
                WtpPreferences.setVpnStatus(false);
                VpnUtil.stopVpn(requireActivity());
                SaasNetApi.logTakeAction("tm_vpn", "click to stop");
            } else {
                WtpPreferences.setVpnStatus(true);
                VpnUtil.startVpn(new ArrayList<>(VpnUtil.getSupportedApps(requireActivity())), requireActivity());
                SaasNetApi.logTakeAction("tm_vpn", "click to start");
            }
            // Reads the running state right after the call. The broadcast receiver later resets
            // the switch when the state-change broadcast arrives.
            updateVpnSwitch(VpnUtil.isTmVpnRunning());
        }
    }

    private void onWtpHistoryClick(View v) {
        Intent intent = new Intent(requireActivity(), WtpHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Static so it can be handed to BackgroundExecutor as a method reference. It calls
     * requestZtsaStatus with false.
     */
    public static void resetRefreshFlag() {
        SaasNetApi.requestZtsaStatus(false);
    }

    private void onCorpAppsClick(View v) {
        // With zero apps the click does nothing. updateCorpAppsUi also disables this layout while
        // private access is disconnected.
        if (ZtsaHelper.getAppCount() > 0) {
            Intent intent = new Intent(requireActivity(), ZtnpResourcesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Toggles on the stored connected flag, then repaints at once. Later ZtsaEvent callbacks
     * repaint again as the agent changes state.
     */
    private void onPrivateAccessClick(View v) {
        if (ZtsaPreferences.isZtnpConnected()) {
            ZtnpAgent.logout();
        } else {
            ZtnpAgent.login(requireActivity());
        }

        updatePrivateAccessUi();
    }

    private void onPublicAccessClick(View v) {
        // The host must be a BaseLightDarkActivity, because its dialog builder and styling are
        // used below. A detached fragment returns early.
        BaseLightDarkActivity parent = (BaseLightDarkActivity) getActivity();
        if (parent == null) {
            return;
        }

        // Three paths: with no login and no SWG connection, start the login flow; with a valid
        // bypass, end it; otherwise, prompt for a bypass key.
        if (!AppPrefs.isLoggedIn() && !ZtsaPreferences.isSwgConnected()) {
            SwgAgent.loginThenStart(requireActivity());
        } else {
            if (ZtsaPreferences.isSwgBypassValid()) {
                // Disable bypass
                tempBypass = false;
                // The flag and the stored expiry are reset before updatePublicAccessUi reads them.
                // The timer is then cancelled so it cannot repaint again.
                ZtsaPreferences.setSwgBypassExpTime(0L);
                updatePublicAccessUi();
                cancelTimer();

            } else {
                // Input bypass key
                LayoutInflater inflater = LayoutInflater.from(parent);
                // Inflated with a null root because the dialog supplies the parent container
                // through setView.
                final View dialogView = inflater.inflate(R.layout.dialog_swg_temp_bypass, null);
                EditText bypassKeyEdit = dialogView.findViewById(R.id.edit_temp_bypass_key);

                final TextView tvError = dialogView.findViewById(R.id.tv_error);

                AlertDialog.Builder builder = parent.createAlertDialogBuilder();
                // No listener is given to the positive button here. Confirmation is handled by the
                // callback passed to styleDialogWithListener, which dismisses the dialog only
                // after the key validates.
                builder.setTitle(R.string.temp_bypass)
                    .setView(dialogView)
                    .setPositiveButton(R.string.disable, null)
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i));

                AlertDialog alertDialog = builder.create();
                // When the dialog appears, the key field gets focus and the soft keyboard opens.
                alertDialog.setOnShowListener(dialogInterface -> {
                    prepareBypassInput(parent, bypassKeyEdit, dialogInterface);
                });

                // Pressing Enter runs the same validation as the confirm button.
                alertDialog.setOnKeyListener(
                    (dialogInterface, keyCode, keyEvent) ->
                        onTempBypassKey(bypassKeyEdit, tvError, alertDialog, dialogInterface, keyCode, keyEvent));

                // An outside tap cannot close the dialog, so it ends only through Cancel or a
                // valid key.
                alertDialog.setCanceledOnTouchOutside(false);
                parent.styleDialogWithListener(alertDialog, button -> {
                    onTempBypassConfirm(bypassKeyEdit, tvError, alertDialog, button);
                });
            }
        }
    }

    /**
     * The action string must match the one the VPN broadcaster sends, or no state changes reach
     * this fragment.
     */
    public final void registerVpnReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_TMVPN_STATE_CHANGE");
        AndroidUtils.registerLocalReceiver(getActivity(), vpnStateReceiver, filter);
    }

    /**
     * Runs on an EventBus background thread, so the 2000 ms sleep does not block the UI. Only
     * ACTION_NETWORK_CHANGED does anything, and other event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(BaseEvent event) {
        Log.info(TAG, "onMessageEvent: " + event
            + ", vpn restarting: " + VpnUtil.isRestarting()
            + ", VpnOnOrRestarting:" + VpnUtil.isVpnActive());
        switch (event.getType()) {
            case ACTION_NETWORK_CHANGED:
                AndroidUtils.sleep(2000);
                BackgroundExecutor.post(this::refreshAfterNetworkChange);
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        Log.info(TAG, "onResume");
        super.onResume();
        // Same guard and same rule as in onCreateView, so the switch is re-synced when the user
        // returns to this screen.
        if (!VpnUtil.isTransitioning()) {
            updateVpnSwitch(WtpPreferences.isVpnEnabled() && VpnUtil.isTmVpnRunning());
        }
    }

    /**
     * MAIN_ORDERED delivers events on the main thread in the order they were posted, which makes
     * the direct view updates below allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ZtsaEvent event) {
        Log.info(TAG, "onMessageEvent: " + event
            + ", vpn restarting: " + VpnUtil.isRestarting()
            + ", VpnOnOrRestarting:" + VpnUtil.isVpnActive());
        // ZTNP state events repaint the private card, SWG state events the public card, resource
        // updates the corporate-apps row, and config updates both cards. Event types not listed
        // are ignored.
        switch (event.getEventType()) {
            case ZTNP_STARTING:
            case ZTNP_CONNECTED:
            case ZTNP_STOPPING:
            case ZTNP_STOPPED:
            case ZTNP_ERROR:
                Log.debug(TAG, "ZtnpStatus: " + ZtsaPreferences.getZtnpStatus());
                updatePrivateAccessUi();
                break;
            case SWG_STARTING:
            case SWG_CONNECTED:
            case SWG_STOPPING:
            case SWG_STOPPED:
            case SWG_ERROR:
                updatePublicAccessUi();
                break;
            case ZTNP_RESOURCES_UPDATED:
                updateCorpAppsUi();
                break;
            case ZTSA_CONFIG_UPDATE:
                updatePrivateAccessUi();
                updatePublicAccessUi();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        Log.info(TAG, "onDestroyView");
        super.onDestroyView();

        // The timer is cancelled and EventBus unregistered together with the view, because both
        // the timer tick and the event handlers write to views that are now gone.
        cancelTimer();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        super.onDestroy();

        unregisterVpnReceiver();
    }

    /**
     * The card shows only when ZTNA is enabled and the VPN is active. When hidden, only the title
     * colour and the corporate-apps row are updated.
     */
    public final void updatePrivateAccessUi() {
        boolean showZtnp = ZtsaHelper.isZtnaEnabled() && VpnUtil.isVpnActive();
        privateAccessLayout.setVisibility(showZtnp ? View.VISIBLE : View.GONE);
        privateAccessMsg.setVisibility(showZtnp ? View.VISIBLE : View.GONE);

        setTextColorByState(privateAccessTitle, showZtnp);

        updateCorpAppsUi();

        if (showZtnp) {
            int errorCode = ZtsaPreferences.getZtnpErrorCode();

            Log.info(TAG, "ZtnpStatus: " + ZtsaPreferences.getZtnpStatus()
                + ", isRestarting: " + ZtnpAgent.isRestartFlagSet()
                + ", ZtnpError: " + ZtnpCallbacks.getErrorName(errorCode));

            // Connected needs all three: the stored connected flag, a bound agent and an available
            // network. For example, connected and bound but offline shows Disconnected with a
            // Connect label.
            boolean isConnected = ZtsaPreferences.isZtnpConnected() && ZtnpAgent.isBound() && StringHelper.isNetworkAvailable();
            boolean isConnecting = ZtsaPreferences.isZtnpConnecting() || ZtnpAgent.isRestartFlagSet();
            // Connecting wins over stopping, and stopping wins over connected/disconnected. The
            // action label changes only in the last branch.
            if (isConnecting) {
                privateAccessIcon.setImageResource(R.drawable.ic_changing);
                privateAccessStatus.setText(R.string.connecting);
            } else if (ZtsaPreferences.isZtnpStopping()) {
                privateAccessIcon.setImageResource(R.drawable.ic_changing);
                privateAccessStatus.setText(R.string.disconnecting);
            } else {
                privateAccessIcon.setImageResource(isConnected ? R.drawable.ic_connected : R.drawable.ic_disconnected);
                privateAccessStatus.setText(isConnected ? R.string.connected : R.string.disconnected);
                privateAccessAction.setText(isConnected ? R.string.disconnect : R.string.connect);
            }

            setButtonEnabledState(privateAccessAction,
                !(ZtsaPreferences.isZtnpTransitioning()
                    || isConnecting
                    || !VpnUtil.isVpnActive()));

            // The error line appears only for a non-zero code while the agent is idle and
            // disconnected. Its text is set even when it stays hidden.
            privateAccessMsg.setVisibility(errorCode != 0 && !isConnecting && !ZtsaPreferences.isZtnpTransitioning() && !ZtsaPreferences.isZtnpConnected()
                ? View.VISIBLE : View.GONE);
            privateAccessMsg.setText(ZtnpCallbacks.getErrorMessage(errorCode));
        }
    }

    // update layout status and button state by connected state
    public final void updatePublicAccessUi() {
        // While a bypass is valid the method returns early, so the grey expiry line is not
        // overwritten by the red error handling at the end.
        boolean showSwg = ZtsaHelper.isSwgEnabled() && VpnUtil.isVpnActive();
        publicAccessLayout.setVisibility(showSwg ? View.VISIBLE : View.GONE);
        publicAccessMsg.setVisibility(showSwg ? View.VISIBLE : View.GONE);

        setTextColorByState(publicAccessTitle, showSwg);

        if (showSwg) {
            if (ZtsaPreferences.isSwgConnecting()) {
                publicAccessIcon.setImageResource(R.drawable.ic_changing);
                publicAccessStatus.setText(R.string.connecting);
                setButtonEnabledState(publicAccessAction, false);

            } else if (ZtsaPreferences.isSwgConnected() || AppPrefs.isLoggedIn()) {
                if (ZtsaPreferences.isSwgConnected() && SwgAgent.isBound() && StringHelper.isNetworkAvailable()) {
                    publicAccessIcon.setImageResource(ZtsaPreferences.isSwgBypassValid()
                        ? R.drawable.ic_unprotected
                        : R.drawable.ic_connected);
                    publicAccessStatus.setText(ZtsaPreferences.isSwgBypassValid()
                        ? R.string.unprotected
                        : R.string.connected);
                    publicAccessAction.setText(ZtsaPreferences.isSwgBypassValid() ? R.string.enable_protection : R.string.temp_bypass);

                    setButtonEnabledState(publicAccessAction, true);

                    if (ZtsaPreferences.isSwgBypassValid()) {
                        // The expiry is stored in seconds and multiplied into milliseconds for
                        // DateFormat. A stored 3600 becomes 3,600,000 ms.
                        long validTime = ZtsaPreferences.getSwgBypassExpTime() * 1000L;
                        publicAccessMsg.setVisibility(View.VISIBLE);
                        publicAccessMsg.setTextColor(getResources().getColor(R.color.trans_60_white));
                        publicAccessMsg.setText(getString(R.string.temp_bypass_valid_time, DateFormat.getInstance().format(validTime)));
                        return;
                    }
                } else {
                    setButtonEnabledState(publicAccessAction, false);
                    publicAccessIcon.setImageResource(R.drawable.ic_disconnected);
                    publicAccessStatus.setText(R.string.disconnected);
                }
            } else {
                setButtonEnabledState(publicAccessAction, true);
                publicAccessAction.setText(R.string.connect);
                publicAccessIcon.setImageResource(R.drawable.ic_disconnected);
                publicAccessStatus.setText(R.string.disconnected);
            }

            // Reached by every shown-card branch except a valid bypass. It replaces the visibility
            // and colour set earlier with the SWG error state.
            int errorCode = ZtsaPreferences.getErrorCode();
            publicAccessMsg.setVisibility(errorCode == 0 ? View.GONE : View.VISIBLE);
            publicAccessMsg.setTextColor(getResources().getColor(R.color.red_error));
            publicAccessMsg.setText(SwgCallbacks.getErrorMessage(errorCode));
        }
    }

    /**
     * Active text is white and inactive text is 60% white.
     */
    public final void setTextColorByState(TextView textView, boolean enable) {
        textView.setTextColor(getResources().getColor(enable ? R.color.white : R.color.trans_60_white));
    }

    /**
     * Enabled buttons get blue text, and disabled buttons get 60% white text.
     */
    public final void setButtonEnabledState(Button view, boolean enable) {
        view.setEnabled(enable);
        view.setTextColor(getResources().getColor(enable ? R.color.blue_578AEF : R.color.trans_60_white));
    }

    /**
     * The row is enabled only when ZTNP is connected and the VPN is active. For example, 1 app
     * uses the singular text, 3 apps use the plural text with 3, and zero apps or a disconnected
     * state use the "none" text.
     */
    public final void updateCorpAppsUi() {
        boolean isConnected = ZtsaPreferences.isZtnpConnected() && VpnUtil.isVpnActive();

        setTextColorByState(corpAppsTitle, isConnected);
        setTextColorByState(corpAppsDesc, isConnected);

        corpAppsLayout.setEnabled(isConnected);
        corpAppsIcon.setImageResource(isConnected ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_right_grey);

        int appCount = ZtsaHelper.getAppCount();
        if (appCount > 0 && isConnected) {
            corpAppsDesc.setText(getString(appCount == 1 ? R.string.corp_services_desc_singular : R.string.corp_services_desc_plural, appCount));
        } else {
            corpAppsDesc.setText(R.string.corp_services_desc_none);
        }
    }

    /**
     * setChecked does not fire the OnClickListener, so updating the switch from code never starts
     * or stops the VPN.
     */
    public final void updateVpnSwitch(boolean turnOn) {
        vpnSwitch.setChecked(turnOn);
        wtpStatusText.setText(turnOn ? R.string.on : R.string.off);
        setTextColorByState(wtpStatusText, turnOn);
    }

    /**
     * The null check covers the fragment detaching during the two-second delay. Unlike onResume,
     * the switch here follows isVpnActive alone.
     */
    private void refreshAfterNetworkChange() {
        if (getContext() != null) {
            if (!VpnUtil.isTransitioning()) {
                updateVpnSwitch(VpnUtil.isVpnActive());
            }
            updatePrivateAccessUi();
            updatePublicAccessUi();
        }
    }

    /**
     * After a valid key the dialog closes, the card shows the unprotected state, and the timer
     * starts watching for the bypass to expire.
     */
    private void onTempBypassConfirm(EditText editBypassKey, TextView tvError, AlertDialog alertDialog, View v) {
        if (validateBypassKey(editBypassKey, tvError)) {
            alertDialog.dismiss();

            updatePublicAccessUi();
            startTimer();
        }
    }

    /**
     * Returns true, which consumes the key, only for a valid Enter. An invalid Enter shows the
     * error and returns false.
     */
    private boolean onTempBypassKey(
        EditText editText, TextView tvError, AlertDialog alertDialog,
        DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (validateBypassKey(editText, tvError)) {
                alertDialog.dismiss();

                updatePublicAccessUi();
                startTimer();

                return true;
            }
        }

        return false;
    }

    /**
     * Stores the check result in tempBypass so the timer has a baseline. The error text is made
     * INVISIBLE rather than GONE, so the dialog layout does not jump.
     */
    public final boolean validateBypassKey(EditText editText, TextView tvError) {
        // Validate input
        tempBypass = SwgAgent.checkTempBypass(editText.getText().toString());
        if (tempBypass) {
            editText.setBackgroundResource(R.drawable.ic_edit_bg);
            tvError.setText(null);
            tvError.setVisibility(View.INVISIBLE);
        } else {
            editText.setBackgroundResource(R.drawable.ic_edit_bg_error);
            tvError.setText(R.string.invalid_temp_bypass_key);
            tvError.setVisibility(View.VISIBLE);
        }

        return tempBypass;
    }

    /**
     * This and the static helpers below let the anonymous timer and the receiver reach members of
     * the outer instance.
     */
    public static boolean getTempBypass(ZtsaFragment fragment) {
        return fragment.tempBypass;
    }

    public static void prepareBypassInput(BaseLightDarkActivity parent, EditText bypassKeyEdit, DialogInterface dialogInterface) {
        DeviceUtils.focusAndShowKeyboard(parent, bypassKeyEdit);
    }

    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public static SwitchCompat getVpnSwitch(ZtsaFragment fragment) {
        return fragment.vpnSwitch;
    }

    public static void cancelFragmentTimer(ZtsaFragment fragment) {
        fragment.cancelTimer();
    }

    /**
     * Safe to call repeatedly: a null timer is skipped. After cancel, the field is cleared so the
     * next startTimer begins fresh.
     */
    public final void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void applyVpnSwitch(ZtsaFragment fragment, boolean isOn) {
        fragment.updateVpnSwitch(isOn);
    }

    /**
     * Keeps one timer. Each tick compares the stored bypass validity with tempBypass, and on the
     * first mismatch it repaints the public card (if attached) and cancels itself. For example, a
     * bypass ending at minute 5 is caught by a tick before 5:10.
     */
    public final void startTimer() {
        Log.info(TAG, "startTimer");

        cancelTimer();

        timer = new CountDownTimer(TIMER_COUNTDOWN, TIMER_INTERVAL) {
            @Override
            public void onTick(long l) {
                if (ZtsaPreferences.isSwgBypassValid() != getTempBypass(ZtsaFragment.this)) {
                    if (getActivity() != null) {
                        ZtsaFragment.refreshPublicAccess(ZtsaFragment.this);
                    }
                    ZtsaFragment.cancelFragmentTimer(ZtsaFragment.this);
                }
            }

            // Nothing is done when the day-long countdown ends, and polling simply stops.
            @Override
            public void onFinish() {

            }
        }.start();
    }

    public static void refreshPublicAccess(ZtsaFragment publicAccessFragment) {
        publicAccessFragment.updatePublicAccessUi();
    }

    public static void refreshPrivateAccess(ZtsaFragment privateAccessFragment) {
        privateAccessFragment.updatePrivateAccessUi();
    }

    /**
     * State ordinals default to 0 when missing and are used only for logging. An ordinal outside
     * the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int vpnState = intent.getIntExtra("EXTRA_VPN_STATE", 0);
            int previousVpnState = intent.getIntExtra("EXTRA_VPN_PREVIOUS_STATE", 0);
            VpnUtil.VpnState state = VpnUtil.VpnState.values()[vpnState];
            VpnUtil.VpnState previousState = VpnUtil.VpnState.values()[previousVpnState];
            Log.warn(TAG, "onReceive: " + intent.getAction()
                + ", State: " + previousState + " --> " + state
                + ", Restarting: " + VpnUtil.isRestarting());

            // During a transition nothing is repainted. Once it settles, the switch is enabled and
            // set by the same rule as in onCreateView, and both cards are repainted.
            if (!VpnUtil.isTransitioning()) {
                getVpnSwitch(ZtsaFragment.this).setEnabled(AppInfo.debugMode || !ProtectionState.getInstance().isActivated() || !VpnUtil.isTmVpnRunning());
                applyVpnSwitch(ZtsaFragment.this, VpnUtil.isVpnActive());
                refreshPrivateAccess(ZtsaFragment.this);
                refreshPublicAccess(ZtsaFragment.this);
            }
        }
    };

    /**
     * Must pair with registerVpnReceiver and use the same receiver instance.
     */
    public final void unregisterVpnReceiver() {
        AndroidUtils.unregisterLocalReceiver(getActivity(), vpnStateReceiver);
    }
}
