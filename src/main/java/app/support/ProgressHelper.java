/*
 * Shows a non-cancelable, indeterminate wait dialog over an activity, optionally with a countdown
 * that finishes the activity when it runs out. Pressing back, or cancelling the dialog, dismisses
 * it, stops the countdown and finishes the activity. Callers end the wait normally with
 * dismissAndCancel.
 */
package app.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;

public class ProgressHelper {
  public BaseLightDarkActivity activity;

  public ProgressDialog progressDialog = null;
  public CountDownTimer timeoutTimer = null;

  public ProgressHelper(BaseLightDarkActivity activity) {
    this.activity = activity;
  }

  private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      dismissAndCancel();
      activity.finish();
      // Returning true consumes the back key, so the dialog's own back handling does not also run.
      return true;
    }
    return false;
  }

  private void onCancel(DialogInterface dialog) {
    dismissAndCancel();
    activity.finish();
  }

  public final void cancelTimeout() {
    try {
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
        timeoutTimer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void dismissDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      try {
        progressDialog.dismiss();
        // The field is cleared only after a successful dismiss; a dialog that is not showing is
        // kept.
        progressDialog = null;
      } catch (Exception e) {
        // ignored
      }
    }
  }

  public void dismissAndCancel() {
    dismissDialog();
    cancelTimeout();
  }

  public void showWithTimeout(int durationInMillis) {
    startTimeout(durationInMillis);
    showDialog();
  }

  public final void showDialog() {
    // A dialog that is already showing is reused, so repeated calls do not stack dialogs.
    if (progressDialog != null && progressDialog.isShowing()) {
      return;
    }

    progressDialog = new ProgressDialog(activity, R.style.LightDarkAlert);
    progressDialog.setMessage(activity.getResources().getString(R.string.wait));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));
    progressDialog.setOnCancelListener(dialog -> onCancel(dialog));

    try {
      progressDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void startTimeout(int durationInMillis) {
    cancelTimeout();

    // The 500 ms ticks do nothing; only onFinish matters, and it finishes the activity without
    // dismissing the dialog.
    timeoutTimer = new CountDownTimer(durationInMillis, 500) {
      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
        activity.finish();
      }
    }.start();
  }
}
