/*
 * Fills the About screen with the version, device ID, server, pattern version and license links,
 * each link opening a URL through DeviceUtils or CommonWebview. Taps on the logo are counted: the
 * tenth tap, or any tap while debug mode is on, opens a password dialog. A matching password,
 * entered with OK or the Enter key, flips the process-wide AppInfo.debugMode flag and shows a
 * toast naming the new mode. A wrong password clears the field for another try. Tapping the
 * pattern version asks ScanManager for an update, but only while MainService is running.
 */
package com.pelsavio.entsecurity.common.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.utility.BaseTitleActivity;
import com.pelsavio.entsecurity.common.utility.CommonWebview;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.about.AppInfo;
import app.about.DeviceUtils;

public class AboutActivity extends BaseTitleActivity {

  public static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * Returns the view so callers can chain more setup on it, as onCreate does with visibility and
   * click listeners.
   */
  public final TextView setTextViewById(int id, String text) {
    TextView view = findViewById(id);
    view.setText(text);
    return view;
  }

  /**
   * Logo taps since the password dialog last opened. It is reset to zero each time the dialog is
   * shown.
   */
  public int clickCount = 0;

  private void onPasswordDialogShow(EditText editPass, DialogInterface dialog) {
    DeviceUtils.focusAndShowKeyboard(this, editPass);
  }

  /**
   * Returns true only when Enter came with a matching password, which consumes the key. Other keys
   * and wrong passwords return false, so the dialog handles them as usual.
   */
  private boolean onPasswordKey(EditText editPass, DialogInterface dialog, int keyCode,
      KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      return checkPassword(dialog, editPass);
    }
    return false;
  }

  /**
   * The dialog closes only on a match. A wrong password leaves it open.
   */
  private void onPasswordOk(AlertDialog dialog, EditText editPass, View v) {
    if (checkPassword(dialog, editPass)) {
      dialog.dismiss();
    }
  }

  /**
   * Debug mode is flipped rather than set, so entering the password again switches back to normal
   * mode. Any exception while reading or checking the input is printed and reported as a mismatch.
   */
  public final boolean checkPassword(DialogInterface dialog, EditText editPass) {
    try {
      String input = editPass.getText().toString();
      if (DeviceUtils.isAuthorized(input)) {
        Log.debug("Pwd matched");
        dialog.dismiss();

        AppInfo.debugMode = !AppInfo.debugMode;
        Toast
            .makeText(this, AppInfo.debugMode ? R.string.mxdr_developer_mode : R.string.mxdr_normal_mode,
                Toast.LENGTH_LONG).show();
        return true;
      }

      // On a mismatch the field is emptied and refocused so the next attempt starts clean.
      editPass.setText("");
      editPass.requestFocus();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public final void showPasswordDialog() {
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_pwd, null);
    final EditText editPass = dialogView.findViewById(R.id.edit_password);

    final AlertDialog dialog = createAlertDialogBuilder()
        .setTitle(R.string.confirm)
        .setView(dialogView)
        .setNegativeButton(R.string.cancel, (dialog1, which) -> dismissDialog(dialog1, which))
        .setPositiveButton(R.string.ok, null)
        .create();

    dialog.setOnShowListener(d -> onPasswordDialogShow(editPass, d));
    dialog.setOnKeyListener((d, keyCode, event) -> onPasswordKey(editPass, d, keyCode, event));
    // Touching outside the dialog does not close it.
    dialog.setCanceledOnTouchOutside(false);
    styleDialogWithListener(dialog, v -> onPasswordOk(dialog, editPass, v));

  }

  private void onLogoClick(View view) {
    clickCount++;

    // With debug mode off, ten taps are needed. For example, taps one to nine only raise the
    // count, and the tenth resets it to 0 and opens the dialog. With debug mode on, every tap
    // opens it.
    boolean shouldShowPasswordDialog = clickCount >= 10 || AppInfo.debugMode;
    if (shouldShowPasswordDialog) {
      clickCount = 0;
      showPasswordDialog();
    }

  }

  private void onTmLicenseClick(View view) {
    DeviceUtils.openUrl(this, AppInfo.getEulaUrl());
  }

  private void onPrivacyLicenseClick(View view) {
    DeviceUtils.openUrl(this, AppInfo.getPrivacyUrl());
  }

  private void onGdprLicenseClick(View view) {
    DeviceUtils.openUrl(this, AppInfo.getDcnUrl());
  }

  private void on3rdLicenseClick(View view) {
    CommonWebview.startWithBackground(this, R.string.license_3rd, AppInfo.getThirdPartyInfoUrl());
  }

  /**
   * Static because it uses no activity state. It does nothing while MainService is not running.
   */
  public static void onPatternVersionClick(View view) {
    if (MainService.isRunning()) {
      ScanManager.updatePattern(false);
    }
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about);

    setTextViewById(R.id.tv_copyright, getString(R.string.copyright, 2023));
    setTextViewById(R.id.tv_version, getString(R.string.version) + ": " + AppInfo.getVersion());

    setTextViewById(R.id.tv_device_id, getString(R.string.device_id, PreferenceStore.getDeviceId()));
    // The server line is visible only in debug mode. Visibility is read once here, so a later
    // toggle shows up the next time this screen is created.
    setTextViewById(R.id.tv_server, getString(R.string.server) + ": " + PreferenceStore.getApiServer())
        .setVisibility(AppInfo.debugMode ? View.VISIBLE : View.GONE);

    setTextViewById(R.id.tv_pattern, getString(R.string.pattern_ver, ScanManager.getPatternVersion()))
        .setOnClickListener(AboutActivity::onPatternVersionClick);

    findViewById(R.id.tv_license_tm).setOnClickListener(this::onTmLicenseClick);
    findViewById(R.id.tv_license_privacy).setOnClickListener(this::onPrivacyLicenseClick);
    findViewById(R.id.tv_license_gdpr).setOnClickListener(this::onGdprLicenseClick);
    findViewById(R.id.tv_license_3rd).setOnClickListener(this::on3rdLicenseClick);
    findViewById(R.id.img_tball).setOnClickListener(this::onLogoClick);

  }
}
