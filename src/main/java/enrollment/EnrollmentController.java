/*
 * Runs the enrollment screen from login to hand-off. Login sends the stored server, device id and
 * access token; on success the stored profile is installed and a check-in follows, with an
 * optional feature-choice dialog when DPM is allowed. resumeEnrollment is the step called after
 * each stage and on resume. It decides the next stage from the server singleton's configuration
 * and enroll state, and ends by opening the permissions screen. Results pass between stages
 * through the preference store and config storage, not through return values. The instance
 * receives QR code events from the default EventBus from construction until unregisterEventBus is
 * called.
 */
package enrollment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.launch.DeepLinkHandler;
import app.launch.ReferrerReceiver;
import app.zenderen.AndroidUtils;
import app.upload.DeviceSettings;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanInitializer;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.ui.EnrollActivity;
import com.pelsavio.tmmssuite.scan.internal.ScanSettings;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.data.auth.LoginRequest;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.LaunchHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.dalvavan.internal.impl.DalvavanFcmHandler;
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

import protection.ProtectionModules;
import event.model.QrCodeEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.settings2.DeviceAdminComponents;
import app.support.BackgroundExecutor;
import profile.ProfileParser;
import app.manager.ProfileManager;
import agent.core.AppSettings;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.greenrobot.eventbus.ThreadMode;

public class EnrollmentController {
    public final EnrollActivity activity;
    public final EditText emailInput;
    public final Button actionButton;
    public final Spinner spinner;
    /**
     * Feature-choice dialog, set when it is built; while it is showing, resumeEnrollment does
     * nothing and onResume keeps the user on this screen.
     */
    public AlertDialog dialog = null;
    public EnrollmentController(EnrollActivity activity, EditText emailInput, Button actionButton, Spinner spinner) {
        this.activity = activity;
        this.emailInput = emailInput;
        this.actionButton = actionButton;
        this.spinner = spinner;
        // Registration lasts until unregisterEventBus; without that call the bus keeps this
        // instance, and through it the activity, reachable.
        EventBus.getDefault().register(this);
    }

    public void refresh() {
        resumeEnrollment();
    }

    public void onResume() {
        // Stays on the enrollment screen when the license is invalid or the feature dialog is
        // showing; otherwise the user moves on to the permissions screen.
        if (!AppSettings.sLicenseManager.isValid()
                || dialog != null && dialog.isShowing()) {
            spinner.setVisibility(View.GONE);
            String user = PreferenceStore.getInputEmail();
            Log.info("DalvavanEnrollment", "onResumeDalvavan, User: " + user);
            if (!TextUtils.isEmpty(user)) {
                emailInput.setText(user);
            }
            // Shows any error message left in the preference store, such as one saved by a failed
            // check-in.
            fillSavedEmail();
        } else {
            Log.info("DalvavanEnrollment", "onResumeDalvavan, gotoMainActivity");
            activity.goToPermissions();
        }
    }

    public final void resumeEnrollment() {
        Log.debug("DalvavanEnrollment", "resumeEnrollment state: " + DalvavanServer.getInstance(activity).isEnrolled()
                + ", config:\n" + DalvavanServer.getInstance(activity).getConfiguration());
        // Checks are ordered: a showing dialog blocks everything, an empty configuration means
        // login is still needed, a configuration without enrollment means check-in is needed, and
        // only after both does the user move on.
        if (dialog != null && dialog.isShowing()) {
            Log.info("DalvavanEnrollment", "enrollment is running");
        } else if (isConfigEmpty()) {
            Log.info("DalvavanEnrollment", "resumeEnrollment/Server is not authorized, dalvavanLogin()");
            startLogin();
        } else if (!DalvavanServer.getInstance(activity).isEnrolled()) {
            Log.info("DalvavanEnrollment", "resumeEnrollment/Server enroll state false, check in ...");
            activity.showProgress();
            checkIn(activity);
        } else {
            Log.info("DalvavanEnrollment", "resumeEnrollment/Server gotoMainActivity");
            activity.goToPermissions();
        }
    }

    public boolean hasAccessToken() {
        // True only when the stored access token is neither null nor empty.
        return !TextUtils.isEmpty(DeviceAdminComponents.getAccessToken());
    }

    public final boolean isConfigEmpty() {
        // A null configuration and an empty one both count as empty, which sends resumeEnrollment
        // to login.
        return DalvavanServer.getInstance(activity).getConfiguration() == null
                || DalvavanServer.getInstance(activity).getConfiguration().isEmpty();
    }

    /**
     * MAIN_ORDERED delivers events on the main thread in posting order, so the Toast and the UI
     * calls below are safe here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseEvent event) {
        Log.info("DalvavanEnrollment", "onMessageEvent, " + event.toString());
        if (event.getType() == BaseEvent.EventType.ACTION_QRCODE_DETECTED) {
            // Assumes every event of type ACTION_QRCODE_DETECTED is a QrCodeEvent; any other class
            // carrying that type throws ClassCastException here.
            String data = ((QrCodeEvent) event).getData();
            Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
            if (DeepLinkHandler.isDeepLink(data)) {
                DeepLinkHandler.handleDeepLink(data);
            } else if (ReferrerReceiver.containsReferrer(data)) {
                ReferrerReceiver.processReferrer(ReferrerReceiver.extractReferrer(data));
            }

            // A QR code starts login only for the DALVAVAN product code, after any deep link or
            // referrer data has been processed.
            if (PreferenceStore.getProductCode() == Const.ProductCode.DALVAVAN) {
                PreferenceStore.setXdrEnrollMethod(FirebaseTracker.EnrollMethod.QR.name());
                startLogin();
            }
        }
    }

    public final void fillSavedEmail() {
        // The stored error may be null, in which case showEmailError receives null.
        activity.showEmailError(PreferenceStore.getError());
    }

    public void startLogin() {
        activity.showProgress();
        // The anonymous Continuation receives the login outcome, either from the auth service
        // later or directly from login when it finishes without suspending.
        login(new Continuation<Boolean>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object o) {
                String msg;
                // For a Boolean outcome the message comes from stored status fields, and each
                // nonzero code is appended. For example, status code 7 gives the description, "
                // (7) " and a newline, followed by the stored message. Any other outcome is shown
                // through its toString.
                if (o instanceof Boolean) {
                    msg = WFConfigStorage.WF_STATUS_DESC.getString();
                    if (WFConfigStorage.WF_STATUS_CODE.getInt() != 0) {
                        msg = msg + " (" + WFConfigStorage.WF_STATUS_CODE.getInt() + ") \n";
                    }
                    msg += WFConfigStorage.TMMS_MESSAGE.getString();
                    if (WFConfigStorage.TMMS_ERROR_CODE.getInt() != 0) {
                        msg = msg + " (" + WFConfigStorage.TMMS_ERROR_CODE.getInt() + ") \n";
                    }
                } else {
                    msg = o.toString();
                }

                Log.info("DalvavanEnrollment", "login resumeWith: " + o + ", " + msg);
                try {
                    // Success clears the error, installs the profile and then either asks for the
                    // feature choice when DPM is allowed or resumes enrollment if the profile's own
                    // check-in did not start.
                    if (o instanceof Boolean && (Boolean) o) {
                        // runOnUiThread keeps the view changes on the UI thread, whatever thread
                        // resumes the continuation.
                        activity.runOnUiThread(() -> {
                            activity.showEmailError(null);
                        });
                        // With DPM allowed, the dialog is shown even if check-in has started;
                        // without it, resumeEnrollment runs only when installProfile failed, since
                        // a started check-in resumes enrollment itself from onCheckInComplete.
                        boolean checkInStarted = installProfile(activity);
                        if (WFConfigStorage.WF_ALLOW_DPM.getBoolean()) {
                            showFeatureDialog();
                        } else if (!checkInStarted) {
                            resumeEnrollment();
                        }
                    } else {
                        // Copied into an effectively final local so the lambda can use it.
                        String finalMsg = msg;
                        activity.runOnUiThread(() -> {
                            activity.dismissProgress();
                            activity.showEmailError(finalMsg);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void login(Continuation<Boolean> continuation) {
        Object result = ProtectionModules.INSTANCE.getAuthService().login(
                new LoginRequest(
                        AppPrefs.getXdrRegServer(),
                        "https://auth.example/passcode/verify",
                        PreferenceStore.getOrCreateXdrDeviceId(),
                        DeviceAdminComponents.getAccessToken()),
                continuation);
        // A login that ends without suspending (an answer that came at once) returns its result
        // here instead of resuming the continuation.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            continuation.resumeWith(result);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 691 is handled; it assumes data is non-null
        // and stores the chosen account name as the input email.
        if (requestCode == 691 && resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            PreferenceStore.setInputEmail(email);
            Log.error("DalvavanEnrollment", "email: " + PreferenceStore.getInputEmail());
            emailInput.setText(email);
        }
    }

    public static void checkIn(Context context) {
        // The callback passes the check-in status and response bytes on to onCheckInComplete.
        DalvavanServer.getInstance(context).checkIn((statusCode, b) -> {
            onCheckInComplete(context, statusCode, b);
        });
    }

    public static void onCheckInComplete(Context context, int statusCode, byte[] bytes) {
        String msg;
        Log.info("DalvavanEnrollment", "checkIn, onPostExecute, status code: " + statusCode);
        // Both 200 and -100 count as success. Success records analytics, marks the device enrolled
        // in the launch helper and the server singleton, starts the main service, resets the
        // scanner, clears the stored error and starts the delayed setup in the background.
        if (statusCode == 200 || statusCode == -100) {
            FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_Enrollment, PreferenceStore.getProductCode().name());
            FirebaseTracker.logActionValue(FirebaseTracker.Action.EV_Enroll_Method, PreferenceStore.getXdrEnrollMethod());
            LaunchHelper.setEnrolled(context, true);
            DalvavanServer.getInstance(context).setEnrollState(true);
            MainService.start(context, "dalvavan check in");
            ScanInitializer.reset(context);
            msg = context.getString(R.string.enrollment_success_message);
            PreferenceStore.setError(null);
            // The FCM token is reported only when one is already stored.
            if (!TextUtils.isEmpty(PreferenceStore.getFcmToken())) {
                DalvavanFcmHandler.reportFcmToken(PreferenceStore.getFcmToken(), "checkIn");
            }
            DalvavanServer.sendLegacyMigrationRequest(context);

            BackgroundExecutor.executeOnBackground(() -> postEnrollmentSetup(context));
        } else {
            // 433 gets its own over-seat message; any other failing code is inserted into the
            // generic failure message, for example 500 in enrollment_failed_message.
            if (statusCode == 433) {
                msg = context.getString(R.string.enrollment_failed_message_overseat);
            } else {
                msg = context.getString(R.string.enrollment_failed_message, statusCode);
            }
            PreferenceStore.setError(msg);
            DalvavanServer.getInstance(context).setEnrollState(false);
        }

        // Runs for success and failure alike, so the message is always shown and enrollment
        // resumes on the main thread.
        BackgroundExecutor.executeOnMainThread(() -> {
            showMessageAndGoToMain(context, msg);
        });
    }

    public static void postEnrollmentSetup(Context context) {
        // Called only from the background executor, so these sleeps (2 seconds, then 60 more)
        // delay the uploads without blocking the UI.
        AndroidUtils.sleep(2000);
        if (ScanSettings.isScanDelayedAfterPatternUpdate()) {
            ScanSettings.setScanDelayedAfterPatternUpdate(false);
        }

        AndroidUtils.sleep(60000);
        DalvavanServer.getInstance(context).updateDeviceInfo(ScanManager.hasPatternVersion());

        DalvavanServer.getInstance(context).pollAsync();
        DeviceSettings.uploadDeviceInfo(context);
        DeviceSettings.uploadAppInventory(context);
        DeviceSettings.uploadPolicyStatus(context);
        DeviceSettings.uploadSettings(context);

        // Starts a scan only when the engine is not ready and the pattern updater is not
        // supported.
        if (!ScanManager.getScanner().isEngineReady() && !ScanManager.getPatternUpdater().isSupported()) {
            ScanManager.startScan("dalvavan checked in");
        }
    }

    public static void showMessageAndGoToMain(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        // With any other Context only the toast is shown and enrollment does not resume.
        if (context instanceof EnrollActivity) {
            EnrollActivity activity = (EnrollActivity)context;
            activity.dismissProgress();
            if (WFConfigStorage.WF_ALLOW_DPM.getBoolean() && AppSettings.sLicenseManager.isValid()) {
                // When DPM is allowed and the license is valid, resuming waits 500 ms; otherwise
                // it runs at once.
                BackgroundExecutor.executeOnMainThreadDelayed(500L, ()->{
                    activity.resumeEnrollment();
                });

            } else {
                activity.resumeEnrollment();
            }
        }
    }

    /**
     * Parses and installs the stored profile, records the DPM flag and API server, then checks in.
     * Any failure is only printed, so check-in is skipped when an earlier step throws. Returns
     * whether check-in was started.
     */
    public static boolean installProfile(Context context) {
        try {
            String profileXml = WFConfigStorage.WF_MOBILE_CONFIG.getString();
            Log.info("DalvavanEnrollment", "WF_ALLOW_DPM: " + WFConfigStorage.WF_ALLOW_DPM.getBoolean());

            Log.verbose("DalvavanEnrollment", "install profile: " + profileXml);
            ProfileParser profileHelper = ProfileParser.getInstance(AppInfo.appContext);
            ProfileManager profileManager = ProfileManager.getInstance(AppInfo.appContext);

            profileHelper.parseProfile(profileXml, true);
            profileManager.installProfileById(profileHelper.getProfileId());
            DeviceAdminComponents.setAllowDpm(WFConfigStorage.WF_ALLOW_DPM.getBoolean());

            PreferenceStore.setApiServer(WFConfigStorage.TMMS_BASE_ADDRESS.getString());
            PreferenceStore.setInputEmailLater(true);
            checkIn(context);
            return true;
        } catch (Exception | com.pelsavio.dalvavan.server.foundation.Error e) {
            e.printStackTrace();
        }
        return false;
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onRetry() {
        spinner.setVisibility(View.GONE);
        resumeEnrollment();
    }

    public final void showFeatureDialog() {
        activity.runOnUiThread(()->{
            buildFeatureDialog();
        });
    }

    private void buildFeatureDialog() {
        CharSequence[] items = {
                activity.getText(R.string.security_only),
                activity.getText(R.string.all_features)
        };
        // Index 1 preselects the second item, all features.
        int choice = 1;

        AlertDialog.Builder dialogBuilder = activity.createAlertDialogBuilder();
        dialogBuilder
                .setCancelable(false)
                .setTitle(R.string.choose_feature)
                .setPositiveButton(R.string.continue2, this::onContinueClicked)
                .setSingleChoiceItems(items, choice,  this::onFeatureChoiceSelected);

        // The dialog is kept in the field so resumeEnrollment and onResume can see whether it is
        // showing; any exception from styling it is only printed.
        dialog = dialogBuilder.create();
        try{
            activity.styleDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFeatureChoiceSelected(DialogInterface dialog1, int which) {
        // Index 1 (all features) turns both flags on, and index 0 (security only) turns both off.
        DeviceAdminComponents.setAllFeaturesSelected(which == 1);
        DeviceAdminComponents.setAllFeaturesEnabled(which == 1);
        dialog1.dismiss();
        resumeEnrollment();
    }

    /**
     * Continue leaves the feature flags as they are and resumes enrollment; by then the dismissed
     * dialog no longer blocks resumeEnrollment.
     */
    private void onContinueClicked(DialogInterface dialog1, int which) {
        dialog1.dismiss();
        resumeEnrollment();
    }
}
