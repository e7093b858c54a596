/*
 * Drives the SaaS enrollment screen. It fills the region spinner from a JSON map of region names
 * to portal URLs, and it turns the chosen region into the base URL. It shows stored error codes as
 * text and starts enrollment either through token validation or a web view. The activity calls
 * onStart, onResume and onStop; onStart either starts a polling timer or registers for event-bus
 * region updates. selectRegion reads regionNames and regionJson, so loadRegions must run before
 * any selection.
 */
package app.saas.enroll;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import app.core.AppPrefs;
import app.zenderen.AndroidUtils;
import app.support.BackgroundExecutor;
import app.token.SaasNetApi;

import agent.core.AppSettings;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.EnrollActivity;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ui.EnrollWebView;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.token.TokenValidator;

public class EnrollController {

    private static final String TAG = "SaaSEnrollment";

    public final EnrollActivity activity;
    public final EditText usernameField;
    public final Button enrollButton;
    public final Spinner regionSpinner;
    /**
     * Map of region name to portal URL from the last successful parse in loadRegions; null before
     * that.
     */
    public JSONObject regionJson;
    /**
     * At most one polling timer is kept here; startCountDownTimer cancels the old one before
     * storing a new one.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * Spinner items: the regionJson keys in iteration order, followed by the hint text as the last
     * entry.
     */
    public final List<String> regionNames = new ArrayList<>();

    public EnrollController(EnrollActivity activity,
                     EditText usernameField,
                     Button enrollButton,
                     Spinner regionSpinner) {
        this.activity = activity;
        this.usernameField = usernameField;
        this.enrollButton = enrollButton;
        this.regionSpinner = regionSpinner;
    }

    /**
     * Does nothing when no timer is set; any exception from cancelling is only printed.
     */
    public final void cancelCountDownTimer() {
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 0 and 200 mean no error and give null; listed codes map to specific strings. Any other
     * code goes into the generic message, so a stored 503 gives the common text formatted with
     * 503.
     */
    public final String getErrorMessage() {
        int errorCode = AndroidUtils.safeParseInt(PreferenceStore.getError());
        switch (errorCode) {
            case 0:
            case 200:
                return null;
            case 1001:
            case 10003:
                return activity.getString(R.string.enroll_err_user_invalid);
            case 901:
                return activity.getString(R.string.net_err_connection);
            case 902:
                return activity.getString(R.string.net_err_time_out);
            case 410:
                return activity.getString(R.string.enroll_err_mdm, activity.getString(R.string.enroll_err_mdm_no_device));
            case 411:
                return activity.getString(R.string.enroll_err_mdm, activity.getString(R.string.enroll_err_mdm_no_user));
            case 412:
            case 10005:
                return activity.getString(R.string.enroll_err_not_enough_credit);
        }
        return activity.getString(R.string.enroll_err_common, errorCode);
    }

    /**
     * Rebuilds the region list and rebinds the spinner. An exception, such as from malformed JSON,
     * is only printed.
     */
    public final void loadRegions() {
        String newRegions = AppPrefs.getXdrRegions();
        try {
            if (TextUtils.isEmpty(newRegions)) {
                // The fetch runs off the UI thread and is not awaited; this call goes on with the
                // predefined portals.
                BackgroundExecutor.executeOnNetworkIO(() -> {
                    SaasNetApi.fetchRegions();
                });
                newRegions = SaasNetApi.getRegionPortals();
                Log.info(TAG, "No regions, use the predefined regions and request from the server again ...");
                Log.verbose(TAG, "Predefined regions: " + newRegions);
            }
            regionNames.clear();
            regionJson = new JSONObject(newRegions);
            for (Iterator<String> it = regionJson.keys(); it.hasNext(); ) {
                String region = it.next();
                Log.debug(TAG, "region name: " + region + ", url: " + regionJson.optString(region));
                regionNames.add(region);
            }
            // The hint goes last so that HintArrayAdapter, which reports one item fewer, keeps it
            // out of the dropdown while it can still be the selected position.
            regionNames.add(activity.getString(R.string.select_region));
            ArrayAdapter<String> spinnerArrayAdapter = new HintArrayAdapter<>(activity,
                    R.layout.regions_item_selected, regionNames);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.regions_item_dropped);
            regionSpinner.setAdapter(spinnerArrayAdapter);

            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.verbose(TAG, "onItemSelected pos: " + i + ", id: " + l);
                    selectRegion(i);
                    // Enrolling needs both a valid email and a non-empty base URL. Selecting the
                    // hint passes its text to optString, which returns an empty string when no
                    // such key exists.
                    enrollButton.setEnabled(activity.isEmailValid() && hasServerUrl());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // With more than two items (two or more regions plus the hint), the hint is
            // preselected so the user must choose; e.g. 3 regions give 4 items and selection index
            // 3. Otherwise the first entry is applied directly.
            if (regionNames.size() > 2) {
                regionSpinner.setSelection(regionNames.size()-1);
            } else if (regionNames.size() > 0) {
                selectRegion(0);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSaaSConfigured() {
        return !TextUtils.isEmpty(SaaSConst.getBaseUrl());
    }

    public final boolean hasServerUrl() {
        return !TextUtils.isEmpty(SaaSConst.getBaseUrl());
    }

    public final void showErrorMessage() {
        activity.showEmailError(getErrorMessage());
    }

    /**
     * Acts only when the saved region is a key of the current map. The spinner is moved only if
     * its position differs. selectRegion is called regardless, so the base URL follows the saved
     * region even when no selection callback fires.
     */
    public final void restoreRegionSelection() {
        String region = AppPrefs.getRegion();
        Log.debug(TAG, "Region: " + region);
        if (regionJson != null && regionJson.has(region)) {
            int position = regionNames.indexOf(region);
            if (position != regionSpinner.getSelectedItemPosition()) {
                regionSpinner.setSelection(position);
            }
            selectRegion(position);
        }
    }

    /**
     * Delivered on the main thread in posting order. After a reload the saved choice is restored,
     * because loadRegions may leave the hint selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseEvent event) {
        Log.debug(TAG, "onMessageEvent: " + event);

        switch (event.getType()) {
            case ACTION_REGION_UPDATED:
                loadRegions();
                restoreRegionSelection();
                break;
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * With management privileges the screen polls for ten minutes (10*60*1000 = 600000 ms) instead
     * of registering for events.
     */
    public void onStart() {
        regionSpinner.setVisibility(View.VISIBLE);
        loadRegions();
        if (MdmHelper.getHasManagementPrivileges()) {
            startCountDownTimer(10 * 60 * 1000);
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    public void onStop() {
        cancelCountDownTimer();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the current base URL as the registration server. With the alternate feature it starts
     * a five-minute (300000 ms) polling timer while the token is validated; otherwise it records
     * the input enroll method and opens the web view.
     */
    public void startEnrollment() {
        AppPrefs.setXdrRegServer(SaaSConst.getBaseUrl());
        if (SaaSConst.isFeatureEnabledAlt()) {
            startCountDownTimer(5 * 60 * 1000);
            TokenValidator.startValidation(activity);
        } else {
            PreferenceStore.setXdrEnrollMethod(FirebaseTracker.EnrollMethod.Input.name());
            activity.startActivity(new Intent(activity, EnrollWebView.class));
        }
    }

    /**
     * A valid license skips this screen. Otherwise it restores the saved email, and it locks the
     * inputs while the alternate flow validates a token.
     */
    public void onResume() {
        Log.verbose(TAG, "onResumeSaaS");
        if (AppSettings.sLicenseManager.isValid()) {
            activity.goToPermissions();
            return;
        }

        regionSpinner.setVisibility(View.VISIBLE);
        String username = PreferenceStore.getInputEmail();
        Log.verbose(TAG, "onResumeSaaS, User: " + username);
        if (!TextUtils.isEmpty(username)) {
            usernameField.setText(username);
        }

        if (SaaSConst.isFeatureEnabledAlt()) {
            startCountDownTimer(5 * 60 * 1000);
            TokenValidator.startValidation(activity);
            usernameField.setEnabled(false);
            regionSpinner.setEnabled(false);
        }

        // Error text and region are restored before the auto-enroll check, because that check
        // needs the restored base URL.
        showErrorMessage();
        restoreRegionSelection();
        // Auto-enroll clicks the button once and clears the flag, so a later resume does not
        // enroll again.
        if (AppPrefs.isParamAutoSet() && activity.isEmailValid() && hasServerUrl()) {
            Log.info(TAG, "AutoEnroll ...");
            enrollButton.setEnabled(true);
            enrollButton.callOnClick();
            AppPrefs.setParamAutoSet(false);
        }
    }

    /**
     * position must be a valid index into regionNames; a name missing from regionJson yields an
     * empty portal.
     */
    public final void selectRegion(int position) {
        String region = regionNames.get(position);
        String portal = regionJson.optString(region);
        SaaSConst.setBaseUrl(portal);
    }

    /**
     * Ticks every second for time milliseconds. Each tick re-syncs the input locks, email, error
     * text, region and progress dialog with stored state. It switches to the main screen once the
     * license is valid.
     */
    public final void startCountDownTimer(int time) {
        cancelCountDownTimer();
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                boolean isFeatureEnabledAlt = SaaSConst.isFeatureEnabledAlt();
                usernameField.setEnabled(!isFeatureEnabledAlt);
                regionSpinner.setEnabled(!isFeatureEnabledAlt);
                String regionEmail = PreferenceStore.getInputEmail();
                // The stored email is copied in only while the field is empty, so text the user
                // typed is not overwritten.
                if (!TextUtils.isEmpty(regionEmail) && TextUtils.isEmpty(usernameField.getText().toString())) {
                    usernameField.setText(regionEmail);
                }
                showErrorMessage();
                restoreRegionSelection();
                if (TokenValidator.isValidating()) {
                    activity.showProgress();
                } else {
                    activity.dismissProgress();
                }
                if (AppSettings.sLicenseManager.isValid()) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, MainActivity.class));
                }
            }

            @Override
            public void onFinish() {
                activity.dismissProgress();
            }
        }.start();
    }

    // Hides the last entry, which holds the "select region" hint.
    public static class HintArrayAdapter<T> extends ArrayAdapter<T> {

        public HintArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // E.g. 4 items (3 regions plus the hint) report 3; an empty list stays at 0 rather
            // than -1.
            return count > 0 ? count - 1 : count;
        }
    }

}
