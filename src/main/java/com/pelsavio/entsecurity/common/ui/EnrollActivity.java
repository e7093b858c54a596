/*
 * Runs the enrollment screen, where the user either enters an email and taps Start or scans a QR
 * code. The stored product code picks the controller that does the work: EnrollmentController for
 * DALVAVAN, EnrollController for every other code. If the license is already valid, onCreate skips
 * ahead to the main screen's permission list. Otherwise it builds both controllers over the same
 * email field, Start button and region spinner, wires the text watcher and the key and click
 * handlers, and lets the chosen controller start or retry. The same product-code switch routes
 * onResume, activity results and Start clicks. onDestroy dismisses any progress dialog that
 * showProgress opened and releases the controllers.
 */
package com.pelsavio.entsecurity.common.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.mdm.ManagedConfig;
import com.pelsavio.entsecurity.common.qrcode.QrScanActivity;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;

import app.saas.enroll.EnrollController;

import app.about.AppInfo;
import app.about.DeviceUtils;

import enrollment.EnrollmentController;

import agent.core.AppSettings;

import app.permission.ConfigKeys;

/**
 * Entry of the enrollment. A user can input the account information to login or tap the QR code to
 * register/enroll.
 */
public class EnrollActivity extends BaseLightDarkActivity {

  private static final String LOG_TAG = "EnrollActivity";

  public EditText emailInput;
  public TextView errorView;
  public Button startButton;
  public ProgressDialog progressDialog = null;
  /**
   * Both controllers are created in onCreate and share the same views. They stay null when
   * onCreate returns early for a valid license.
   */
  public EnrollController loginHelper;
  public EnrollmentController dalvavanEnroller;
  public Spinner regionSpinner;

  /**
   * Static, so title taps add up across instances of this screen for the life of the process and
   * are never reset. From the fifth tap on, every tap opens settings.
   */
  public static int tapCount = 0;

  /**
   * Any exception from dismiss is swallowed, and the field then still refers to the old dialog.
   */
  public void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      try {
        progressDialog.dismiss();
        progressDialog = null;
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Ignores which request came back and checks the camera permission again directly. The scanner
   * opens whenever the permission is now granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    int permissionResult = checkSelfPermission(Manifest.permission.CAMERA);
    if (permissionResult == PackageManager.PERMISSION_GRANTED) {
      openQrScanner();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.debug(LOG_TAG, "onActivityResult/requestCode: " + requestCode + ", resultCode: "
        + resultCode);
    // DALVAVAN enrollment and login-based enrollment take separate paths; every product code but
    // DALVAVAN goes through the login helper.
    switch (PreferenceStore.getProductCode()) {
      case DALVAVAN:
        dalvavanEnroller.onActivityResult(requestCode, resultCode, data);
        break;
      default:
        loginHelper.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  public void showProgress() {

    // Calling this while a dialog is already showing does nothing, so repeated calls never stack
    // dialogs.
    if (progressDialog != null && progressDialog.isShowing()) {
      return;
    }

    progressDialog = new ProgressDialog(this, R.style.LightDarkAlert);
    progressDialog.setMessage(getResources().getString(R.string.enrolling_device));
    progressDialog.setIndeterminate(true);
    // Not cancelable, so Back does not cancel the dialog. The key listener turns Back into
    // finishing the whole activity instead.
    progressDialog.setCancelable(false);
    progressDialog.setOnKeyListener((dialog, keyCode, event) -> onProgressKey(dialog, keyCode, event));
    progressDialog.setOnCancelListener(dialog -> onProgressCancel(dialog));
    try {
      progressDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean onProgressKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Returns true for Back so the event is consumed. All other keys are left to the dialog.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return false;
  }

  private void onProgressCancel(DialogInterface dialog) {
    finish();
  }

  /**
   * Finishes this screen and opens MainActivity with the extra that asks it to show the permission
   * list.
   */
  public void goToPermissions() {
    finish();
    Intent showPermissions = new Intent(this, MainActivity.class);
    showPermissions.putExtra("EXTRA_SHOW_PERMISSION_LIST", true);
    startActivity(showPermissions);
  }

  private void onEmailLicenseClick(View view) {
    DeviceUtils.openUrl(this, AppInfo.getPrivacyUrl());
  }

  private void onGdprLicenseClick(View view) {
    DeviceUtils.openUrl(this, AppInfo.getDcnUrl());
  }

  public final void setupLicenseLinks() {
    // A single UnderlineSpan instance is applied to both link texts, and in each it covers the
    // whole string.
    UnderlineSpan underlineSpan = new UnderlineSpan();
    SpannableString licensePrivacySpan = new SpannableString(
        getString(R.string.license_privacy));
    licensePrivacySpan.setSpan(underlineSpan, 0, licensePrivacySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ((TextView) findViewById(R.id.tv_license_privacy))
        .setText(licensePrivacySpan);
    findViewById(R.id.tv_license_privacy).setOnClickListener(this::onEmailLicenseClick);

    SpannableString licenseGdprSpan = new SpannableString(getString(R.string.license_gdpr));
    licenseGdprSpan.setSpan(underlineSpan, 0, licenseGdprSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ((TextView) findViewById(R.id.tv_license_gdpr)).setText(licenseGdprSpan);
    findViewById(R.id.tv_license_gdpr).setOnClickListener(this::onGdprLicenseClick);

  }

  @SuppressLint("SetTextI18n")
  public final void initViews() {
    emailInput = findViewById(R.id.email);
    errorView = findViewById(R.id.error);
    startButton = findViewById(R.id.btn_start);
    regionSpinner = findViewById(R.id.spinner_regions);
    setupLicenseLinks();

    findViewById(R.id.tv_title).setOnClickListener(this::onLogoClick);

    findViewById(R.id.tv_scan_qrcode).setOnClickListener(this::onScanQrCodeClick);

    final TextView tvVersion = findViewById(R.id.tv_version);
    tvVersion.setVisibility(View.VISIBLE);
    tvVersion.setText(getString(R.string.version) + ": " + AppInfo.getVersion());
  }

  /**
   * For example, the fourth tap leaves tapCount at 4 and returns, and the fifth opens settings.
   * CLEAR_TOP clears any activities above an existing MainActivity in the task.
   */
  private void onLogoClick(View view) {
    tapCount++;
    if (tapCount < 5) {
      return;
    }
    // open the settings page
    Intent showIntent = new Intent(this, MainActivity.class);
    showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    showIntent.putExtra("EXTRA_NAV_ID", R.id.navigation_settings);
    startActivity(showIntent);
  }

  private void onScanQrCodeClick(View view) {
    checkCameraAndScan();
  }

  private boolean onEmailKey(View v, int keyCode, KeyEvent event) {
    // handle pressing enter in the keyboard
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      // Enter starts enrollment only under the same rule that enables Start in the text watcher: a
      // valid email, plus either a configured SaaS helper or an access token. Otherwise false lets
      // the EditText handle Enter itself.
      if (isEmailValid()
          && (loginHelper.isSaaSConfigured() || dalvavanEnroller.hasAccessToken())) {
        // The click fires only on key-down, so one press starts once. The keyboard is hidden and
        // the event consumed on both down and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          startButton.callOnClick();
        }
        //hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(emailInput)) {
          imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
        }
        return true;
      }
    }
    return false;
  }

  private void onStartClick(View view) {
    FirebaseTracker.logAction(FirebaseTracker.Action.EV_Next_Click);
    String email = emailInput.getText().toString();
    Log.error(LOG_TAG, "saveData: " + email);
    // A non-empty email is saved before the network check, even when it is invalid or there is no
    // network.
    if (!TextUtils.isEmpty(email)) {
      PreferenceStore.setInputEmail(email);
    }
    final boolean networkAvailable = StringHelper.isNetworkAvailable();
    // With no network, a snackbar is shown and no controller is called.
    if (!networkAvailable) {
      showSnackbar(startButton, R.string.check_network, 0);
      return;
    }

    // start login with the user name entered
    switch (PreferenceStore.getProductCode()) {
      case DALVAVAN:
        dalvavanEnroller.refresh();
        break;
      default:
        loginHelper.startEnrollment();
        break;
    }
  }

  public boolean isEmailValid() {
    String email = emailInput.getText().toString();
    return StringHelper.isValidEmail(email);
  }

  /**
   * Called from onResume. It records the product code as a user property only when the license is
   * already valid, then passes the resume to the matching controller.
   */
  public void resumeEnrollment() {
    final Const.ProductCode productCode = PreferenceStore.getProductCode();
    Log.info(LOG_TAG, "resume productCode: " + productCode);

    if (AppSettings.sLicenseManager.isValid()) {
      FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_Enrollment, PreferenceStore.getProductCode().name());
    }

    switch (productCode) {
      case DALVAVAN:
        dalvavanEnroller.onResume();
        break;
      default:
        loginHelper.onResume();
        break;
    }
  }

  public final void openQrScanner() {
    Intent intent = new Intent();
    intent.setClass(this, QrScanActivity.class);
    this.startActivity(intent);
  }

  /**
   * With the permission missing, the request goes through requestPermissionsWithRationale. When
   * that returns true, a toast is shown and ConfigKeys opens its action screen with the given
   * arguments. Once the permission is granted, onRequestPermissionsResult opens the scanner.
   */
  public final void checkCameraAndScan() {
    FirebaseTracker.logAction(FirebaseTracker.Action.EV_Login_QR_Code_Click);
    int permissionResult = this.checkSelfPermission(Manifest.permission.CAMERA);
    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
      if (this.requestPermissionsWithRationale(new String[]{Manifest.permission.CAMERA})) {
        Toast.makeText(this, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
        ConfigKeys.startActionActivity(this, 240, false, false);
      }
    } else {
      openQrScanner();
    }
  }

  /**
   * A null or empty error restores the normal background and hides the message with INVISIBLE, so
   * it keeps its space in the layout. A non-empty error switches to the error background and shows
   * the text.
   */
  public void showEmailError(String error) {
    emailInput.setBackgroundResource(TextUtils.isEmpty(error) ? R.drawable.ic_edit_bg : R.drawable.ic_edit_bg_error);
    errorView.setVisibility(TextUtils.isEmpty(error) ? View.INVISIBLE : View.VISIBLE);
    errorView.setText(error);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_enroll);
    initViews();

    // finish() inside onCreate skips onResume, so resumeEnrollment never runs with null
    // controllers. Only onDestroy follows, which is why it checks them for null.
    if (AppSettings.sLicenseManager.isValid()) {
      // Skip the enroll screen and go directly to the main screen
      goToPermissions();
      return;
    }

    ManagedConfig.load(this);
    loginHelper = new EnrollController(this, emailInput, startButton, regionSpinner);
    // for dalvavan activation
    dalvavanEnroller = new EnrollmentController(this, emailInput, startButton, regionSpinner);

    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // Runs after every edit. Start is enabled only for a valid email when one of the controllers
      // is ready. Invalid input shows the invalid_username message, and valid input clears it. The
      // static getters give the anonymous class access to the activity's fields.
      @Override
      public void afterTextChanged(Editable s) {
        final boolean emailValid = isEmailValid();
        getStartButton(EnrollActivity.this)
            .setEnabled(
                emailValid
                    && (getLoginHelper(EnrollActivity.this).isSaaSConfigured()
                    || getDalvavanEnroller(EnrollActivity.this).hasAccessToken()));
        showEmailError(emailValid ? null : getString(R.string.invalid_username));
      }
    };
    emailInput.addTextChangedListener(textWatcher);
    emailInput.setOnKeyListener((v, keyCode, event) -> onEmailKey(v, keyCode, event));
    startButton.setOnClickListener(this::onStartClick);

    // DALVAVAN resumes its activation through onRetry. Every other code starts the login helper.
    switch (PreferenceStore.getProductCode()) {
      case DALVAVAN:
        dalvavanEnroller.onRetry();
        break;
      default:
        loginHelper.onStart();
        break;
    }
    Log.warn(LOG_TAG, "mdmMode: " + MdmHelper.getMode());
  }

  @Override
  public void onResume() {
    super.onResume();

    resumeEnrollment();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    dismissProgress();
    // Each controller is released only if onCreate created it.
    if (loginHelper != null) {
      loginHelper.onStop();
    }
    if (dalvavanEnroller != null) {
      dalvavanEnroller.unregisterEventBus();
    }
  }

  public static Button getStartButton(EnrollActivity activity) {
    return activity.startButton;
  }

  public static EnrollController getLoginHelper(EnrollActivity activity) {
    return activity.loginHelper;
  }

  public static EnrollmentController getDalvavanEnroller(EnrollActivity activity) {
    return activity.dalvavanEnroller;
  }

}
