/*
 * Shows a confirmation popup that asks whether to send the collected logs. start builds the launch
 * intent with a process name and a dump-mode flag, and onCreate reads both back to fill in the
 * message text. The OK button passes the flag to LogCollectionController, sends the file and
 * closes the popup. Cancel only closes it.
 */
package com.pelsavio.entsecurity.common.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;

import support.LogCollectionController;

public class ConfirmUploadLog extends Activity {

  private void onCancelClicked(View v) {
    finish();
  }

  /**
   * Upload is set from the dump-mode flag before the send, so the controller already has the
   * chosen mode when sendFileToCtis runs. The popup then finishes in either case.
   */
  private void onConfirmClicked(boolean dumpMode, View v) {
    LogCollectionController.setUploadEnabled(dumpMode);
    LogCollectionController.sendFileToCtis(this);
    finish();
  }

  /**
   * NEW_TASK is needed when the caller is not an Activity, for example a service.
   * EXCLUDE_FROM_RECENTS keeps the popup out of the recents list.
   */
  public static void start(Context context, String procName, boolean dumpMode) {
    Intent i = new Intent();
    i.setClass(context, ConfirmUploadLog.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    i.putExtra("EXTRA_PROC_NAME", procName);
    i.putExtra("EXTRA_DUMP_MODE", dumpMode);
    context.startActivity(i);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.log_confirm_upload);

    // Defaults to true when the extra is missing, so a launch that bypasses start shows the
    // debug-log message.
    final boolean dumpMode = getIntent().getBooleanExtra(
        "EXTRA_DUMP_MODE", true);
    final String procName = getIntent().getStringExtra("EXTRA_PROC_NAME");
    // The process line is made visible only when a non-empty name was passed. A null or empty name
    // leaves the layout's own visibility.
    if (!TextUtils.isEmpty(procName)) {
      TextView procView = findViewById(R.id.tv_proc);
      procView.setText(getString(R.string.crash_proc, procName));
      procView.setVisibility(View.VISIBLE);
    }

    TextView title = findViewById(R.id.popup_msg);
    title.setText(dumpMode ? R.string.send_debug_log_message : R.string.send_crash_log_msg);

    findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
    findViewById(R.id.btn_ok).setOnClickListener(v -> onConfirmClicked(dumpMode, v));
  }

}
