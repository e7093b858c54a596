/*
 * Shows the license agreement and the data-collection notice as clickable links built from AppInfo
 * URLs, plus a feedback checkbox whose state is written to AppPrefs on every click. onViewClicked
 * records acceptance in PreferenceStore and replaces this screen with EnrollActivity.
 */
package com.pelsavio.entsecurity.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.about.AppInfo;
import app.core.AppPrefs;

/**
 * Show the EULA(End-User License Agreement) and privacy agreement
 */
public class EulaActivity extends BaseLightDarkActivity {

  public ImageView scrollOverlayView;
  public ScrollView contentScroll;
  public TextView dcnDescView;
  public TextView agreementView;
  public CheckBox feedbackCheckBox;

  private void onFeedbackClicked(View view) {
    // Saved on every click, so the preference matches the box even if the user leaves without
    // accepting.
    AppPrefs.setFeedbackData(feedbackCheckBox.isChecked());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature must run before any content is added, so it comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eula);

    contentScroll = findViewById(R.id.scroll_eula_content);
    scrollOverlayView = findViewById(R.id.scrollOverlay);

    // set dcn desc
    dcnDescView = findViewById(R.id.tv_dcn_desc);
    // The format string takes the DCN URL as its first argument and the privacy URL as its second.
    // fromHtml turns the markup into spans, and LinkMovementMethod makes the links tappable.
    dcnDescView.setText(Html.fromHtml(getString(R.string.eula_dcn_desc, AppInfo.getDcnUrl(), AppInfo.getPrivacyUrl())));
    dcnDescView.setMovementMethod(LinkMovementMethod.getInstance());

    // set agreement desc
    agreementView = findViewById(R.id.tv_license_agreement);
    agreementView.setText(Html.fromHtml(getString(R.string.license_agreement_desc, AppInfo.getEulaUrl())));
    agreementView.setMovementMethod(LinkMovementMethod.getInstance());

    feedbackCheckBox = findViewById(R.id.cb_feedback);
    feedbackCheckBox.setOnClickListener(this::onFeedbackClicked);
  }

  public void onViewClicked(View view) {
    // Acceptance is stored before navigating, so SplashActivity's EULA check passes from then on.
    // finish removes this screen from the back stack.
    PreferenceStore.setEulaAccepted(true);
    Intent showIntent = new Intent(this, EnrollActivity.class);
    startActivity(showIntent);
    finish();
  }
}
