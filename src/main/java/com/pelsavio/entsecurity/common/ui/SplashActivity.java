/*
 * Launch screen that decides which screen comes next. On a managed-setup launch it opens
 * PermissionListActivity. When the user comes back to it, it returns RESULT_OK if ConfigKeys
 * reports that all permissions are granted, otherwise 0, and finishes. On other launches, onResume
 * posts navigateNext through BackgroundExecutor, with a 2 second delay on the process's first
 * resume and none after that. navigateNext then opens the EULA, main or enroll screen, depending
 * on whether the EULA is accepted and the license is valid.
 */
package com.pelsavio.entsecurity.common.ui;

import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.permission.PermissionListActivity;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.launch.DeepLinkHandler;

import app.support.BackgroundExecutor;

import agent.core.AppSettings;

import app.permission.ConfigKeys;

/**
 * First activity; shows the splash and then moves on to the EULA, main or enroll screen.
 */
public class SplashActivity extends BaseLightDarkActivity {

  private static final String LOG_TAG = "SplashActivity";

  /**
   * The static flag lives for the whole process, so only the first launch waits the 2 second
   * splash delay.
   */
  public static boolean sFirstRun = true;
  /**
   * True until the first onResume, which lets the managed-setup branch skip the resume that
   * directly follows onCreate.
   */
  public boolean mActivityJustCreated = true;
  public boolean mMdmSetup = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.info(LOG_TAG, "onCreate");
    super.onCreate(savedInstanceState);
    int layout = R.layout.activity_splash;
    setContentView(layout);

    // Deep links are handled here.
    DeepLinkHandler.handleUri(getIntent().getData());

    // launched as the managed setup action
    mMdmSetup = getIntent().getBooleanExtra("com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION", false);
    Log.info(LOG_TAG, "onCreate, mMdmSetup: " + mMdmSetup);
    if(mMdmSetup) {
      startActivity(new Intent(this, PermissionListActivity.class));
      return;
    }

    // On later creations navigateNext runs straight from onCreate. The zero-delay call that
    // onResume also posts then returns early at the isFinishing check.
    if (!sFirstRun) {
      navigateNext();
    }
  }

  @Override
  public void onDestroy() {
    Log.info(LOG_TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.info(LOG_TAG, "onResume, sFirstRun: " + sFirstRun
        + "mActivityJustCreated: " + mActivityJustCreated
        + ", mMdmSetup: " + mMdmSetup);

    if (mMdmSetup) {
      // Only a resume after the first one, after coming back from the permission list, sets the
      // result and finishes.
      if(!mActivityJustCreated) {
        int result = 0;
        if (ConfigKeys.hasAllPermissions(this)) {
          result = RESULT_OK;
        }
        Log.info(LOG_TAG, "onResume, setResult and finish, sFirstRun: " + sFirstRun
            + ", mActivityJustCreated: " + mActivityJustCreated
            + ", mMdmSetup: " + mMdmSetup
            + ", Result: " + result);
        setResult(result);
        finish();
      }
    } else {
      // For example, the first resume in a process waits 2000 ms, and any later resume, including
      // one for a recreated activity, posts with 0.
      long delay = sFirstRun ? 2000 : 0;
      BackgroundExecutor.postDelayed(delay, this::navigateNext);
    }
    mActivityJustCreated = false;
    sFirstRun = false;
  }

  public final void navigateNext() {
    // A resume within the first 2 seconds posts a second call; the earlier one has navigated.
    if (isFinishing()) {
      return;
    }
    // The EULA is checked before the license, so an unaccepted EULA is shown first even when the
    // license is valid.
    if (!PreferenceStore.isEulaAccepted()) {
      Intent showEula = new Intent(this, EulaActivity.class);
      startActivity(showEula);
    } else if (AppSettings.sLicenseManager.isValid()) {
      Intent showMain = new Intent(this, MainActivity.class);
      startActivity(showMain);
    } else {
      Intent showIntent = new Intent(this, EnrollActivity.class);
      startActivity(showIntent);
    }
    checkCrashInBackground();
    finish();
  }

}
