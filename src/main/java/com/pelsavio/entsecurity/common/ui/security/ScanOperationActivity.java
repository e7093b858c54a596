/*
 * Shows scan history in two tab-switched lists: a log of scan operations and a list of detections.
 * Each list is a RecyclerView with its own CommonAdapter, fed by a LiveData observed in onCreate.
 * Every update replaces the adapter items and then, after a 100 ms delay, reapplies selectTab to
 * the current tab so the shared empty view matches the new item count. selectTab is the one place
 * that shows one list, hides the other and toggles the empty view. The time from onCreate to
 * onDestroy is reported through SaasNetApi.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.db.ScanOperationRepository;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.utility.BaseTitleActivity;
import com.pelsavio.unified.helpers.TimeUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.List;
import java.util.Objects;

import app.token.SaasNetApi;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.click.DividerDecoration;

import app.db.ScanHistoryEntity;

import dao.ScanOperationEntry;

import app.scan2.ThreatClassifier;

import app.support.BackgroundExecutor;

public class ScanOperationActivity extends BaseTitleActivity {

    public RecyclerView appDetectionList;
    public RecyclerView scanLogList;
    public CommonAdapter<ScanOperationEntry> scanAdapter;
    public CommonAdapter<ScanHistoryEntity>  detectionAdapter;
    /**
     * Set in onCreate and read in onDestroy to report how long the screen was open.
     */
    public long startTime = 0;
    /**
     * DateFormat.getInstance gives short date-and-time formatting in the default locale; both
     * adapters format their timestamps with it.
     */
    public final DateFormat dateFormat = DateFormat.getInstance();
    public Button          appDetectionButton;
    public Button          scanOperationButton;
    /**
     * The tab last passed to selectTab, reapplied after each list update; onCreate starts it on
     * the scan operation tab.
     */
    public Button          selectedButton;
    public View            emptyView;



    /**
     * Both reselect helpers reapply whichever tab is current, whichever list changed, because only
     * selectTab recomputes the empty view.
     */
    private void reselectScanTab() {
        this.selectTab(this.selectedButton);
    }

    public CommonAdapter<ScanHistoryEntity> createDetectionAdapter() {
        return new CommonAdapter<ScanHistoryEntity>(ScanOperationActivity.this, R.layout.base_log_item) {



            // For a detection with a threat name, shows a dialog titled with the app name, or with
            // the file name taken from the path when there is no app name, listing threat, package
            // and path as bullets; paths under /data/ are left out. Without a threat name but with
            // a privacy risk level above 0 it opens PrivacyAppDetail; otherwise a click does
            // nothing.
            private void showDetail(ScanHistoryEntity scanLog, View mm) {
                if (!TextUtils.isEmpty(scanLog.getVirusName())) {
                    String title = scanLog.getAppName();
                    if (TextUtils.isEmpty(title)) {
                        title = new File(scanLog.getFilePath()).getName();
                    }
                    StringBuilder message = new StringBuilder("\n\u2022 " + scanLog.getVirusName());
                    if (!TextUtils.isEmpty(scanLog.getPackageName())) {
                        message.append("\n\n\u2022 ").append(scanLog.getPackageName());
                    }
                    if (!TextUtils.isEmpty(scanLog.getFilePath()) && !scanLog.getFilePath().startsWith("/data/")) {
                        message.append("\n\n\u2022 ").append(scanLog.getFilePath());
                    }
                    AlertDialog.Builder alertBuilder = createAlertDialogBuilder();
                    alertBuilder.setTitle(title).setMessage(message.toString()).setPositiveButton(R.string.close, null);
                    showDialog(alertBuilder);

                } else if (scanLog.getMarsPrivacyRiskLevel() > 0) {

                    PrivacyAppDetail.start(ScanOperationActivity.this, scanLog.getPackageName(), scanLog.getAppName(),
                            scanLog.getFilePath(), scanLog.getAppType(), scanLog.getMarsLeak(), scanLog.getMarsPrivacyRiskLevel(), false);
                }
            }

            @Override
            public void bindItem(CommonViewHolder holder, final ScanHistoryEntity scanLog, List<Object> payloads) {

                holder.setText(R.id.base_tv_11, ScanOperationActivity.this.dateFormat.format(scanLog.getScanTime()));
                // Scan type 1 is labelled realtime; every other value is labelled manual.
                holder.setText(R.id.base_tv_12, ScanOperationActivity.this.getString(scanLog.getScanType() == 1 ? R.string.realtimescanlog : R.string.manualscanlog));

                String detectionDesc;
                int resId;
                // App type 1 is described by its app name, any other type by its file path.
                if (scanLog.getAppType() == 1) {
                    detectionDesc = scanLog.getAppName();
                } else {
                    detectionDesc = scanLog.getFilePath();
                }
                // The suffix and icon come from the threat name first, then the privacy risk
                // level. Example: app "Foo" with no threat name and level 2 shows "Foo: " plus the
                // medium-privacy string, with the medium icon.
                if (!TextUtils.isEmpty(scanLog.getVirusName())) {
                    detectionDesc = detectionDesc + ": " + ThreatClassifier.getNameOf(scanLog.getVirusName());
                    resId = R.drawable.ic_risk_fatal;
                } else if (scanLog.getMarsPrivacyRiskLevel() > 0) {
                    int id;
                    switch (scanLog.getMarsPrivacyRiskLevel()) {
                        case 3:
                            resId = R.drawable.ic_risk_high;
                            id = R.string.high_privacy;
                            break;
                        case 2:
                            resId = R.drawable.ic_risk_medium;
                            id = R.string.medium_privacy;
                            break;
                        case 1:
                            resId = R.drawable.ic_risk_low;
                            id = R.string.low_privacy;
                            break;
                        // Levels above 3 keep the low-privacy text but take the fatal icon.
                        default:
                            resId = R.drawable.ic_risk_fatal;
                            id = R.string.low_privacy;
                            break;
                    }
                    detectionDesc = detectionDesc + ": " + ScanOperationActivity.this.getString(id);
                } else {
                    // With neither a threat name nor a risk level, the text stays bare and the
                    // fatal icon is used.
                    resId = R.drawable.ic_risk_fatal;
                }
                holder.setText(R.id.base_tv_21, detectionDesc);

                holder.setImageRes(R.id.img_risk_status, resId);
                holder.setVisibility(R.id.img_risk_status, View.VISIBLE);
                // Detection rows show only the risk icon; the status image that scan log rows use
                // is hidden.
                holder.setVisibility(R.id.base_img_status, View.GONE);
                // Set on every bind, so a recycled row opens the entry it now shows.
                holder.getItemView().setOnClickListener((v) -> this.showDetail(scanLog, v));
            }
        };
    }

    public CommonAdapter<ScanOperationEntry> createScanAdapter() {
        return new CommonAdapter<ScanOperationEntry>(ScanOperationActivity.this, R.layout.base_log_item) {
            @Override
            public void bindItem(final CommonViewHolder holder, ScanOperationEntry scanLog,  List<Object> payloads) {

                holder.setText(R.id.base_tv_11, ScanOperationActivity.this.dateFormat.format(scanLog.getTimestamp()));
                // Unknown type codes fall through getScanTypeString to the on-demand title.
                holder.setTextRes(R.id.base_tv_12, ScanOperationActivity.getScanTypeTitle(ScanOperationActivity.this, scanLog.getType()));
                // The concatenation turns the data into a string first, so a null value reaches
                // getNameOf as the text "null".
                holder.setText(R.id.base_tv_21, ThreatClassifier.getNameOf("" + scanLog.getData()));

                int resId;
                int colorId;
                int imageId;
                // Status 1 is drawn with the fatal background, colour and line icon; every other
                // status is drawn as safe with the tick icon.
                if (scanLog.getStatus() == 1) {
                    imageId = R.mipmap.line_in_circle;
                    resId = R.drawable.ic_risk_bg_fatal;
                    colorId = R.color.risk_fatal;
                } else {
                    imageId = R.mipmap.tick_in_circle;
                    colorId = R.color.risk_safe;
                    resId = R.drawable.ic_risk_bg_safe;
                }

                holder.setVisibility(R.id.img_risk_status, View.VISIBLE);
                holder.setImageRes(R.id.base_img_status, imageId);
                holder.setBackgroundRes(R.id.ly_status, resId);
                holder.setTextColor(R.id.base_tv_12, ScanOperationActivity.this.getColor(colorId));

            }
        };
    }

    private void updateScanList(List<ScanOperationEntry> entries) {

        this.scanAdapter.setItems(entries, false);
        // Replacing the items does not change which list or empty view is visible, so the tab is
        // reapplied afterwards.
        BackgroundExecutor.runDelayed(100L, this::reselectScanTab);

    }

    private void updateDetectionList(List<ScanHistoryEntity> entries) {
        this.detectionAdapter.setItems(entries, false);
        BackgroundExecutor.runDelayed(100L, this::reselectDetectionTab);
    }

    private void reselectDetectionTab() {
        this.selectTab(this.selectedButton);
    }

    /**
     * Returns null without any setup when the id is not in the layout; requireNonNull throws if
     * the divider drawable cannot be loaded.
     */
    public RecyclerView createRecyclerView(@IdRes int id) {
        RecyclerView recyclerView = findViewById(id);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            DividerDecoration decoration = new DividerDecoration(this, DividerItemDecoration.VERTICAL, true);
            decoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.ic_divider_with_margin)));
            recyclerView.addItemDecoration(decoration);
        }
        return recyclerView;
    }

    private void onScanTabClicked(View v) {
        this.selectTab(this.scanOperationButton);
    }

    private void onDetectionTabClicked(View v) {
        this.selectTab(this.appDetectionButton);
    }

    public final void resetBackground(Button btn) {
        btn.setBackground(null);
    }

    /**
     * A null button is ignored. Both tab backgrounds are cleared before the chosen one is
     * highlighted, so only the chosen tab looks selected, and the empty view shows when the chosen
     * tab's adapter has no items.
     */
    public final void selectTab(Button btn) {
        if (btn == null) {
            return;
        }
        this.selectedButton = btn;
        this.resetBackground(this.scanOperationButton);
        this.resetBackground(this.appDetectionButton);
        btn.setBackgroundResource(R.drawable.btn_background_gray42);
        this.scanLogList.setVisibility(btn == this.scanOperationButton ? View.VISIBLE : View.GONE);
        this.appDetectionList.setVisibility(btn == this.appDetectionButton ? View.VISIBLE : View.GONE);
        CommonAdapter adapter = btn == this.appDetectionButton ? this.detectionAdapter : this.scanAdapter;
        this.emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public static DateFormat getDateFormat(ScanOperationActivity activity) {
        return activity.dateFormat;
    }

    /**
     * Static forwarder to getScanTypeString; it returns a string resource id, not text.
     */
    public static int getScanTypeTitle(ScanOperationActivity activity, int i) {
        return activity.getScanTypeString(i);
    }

    /**
     * Any code outside 1 to 4, including 0 and negatives, gets the on-demand title.
     */
    public final int getScanTypeString(int i) {
        switch (i) {
            case 4:
                return R.string.policy_updated;
            case 3:
                return R.string.pattern_updated;
            case 1:
                return R.string.real_time;
            case 2:
                return R.string.scheduled;
        }
        return R.string.on_demand;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_history);
        setTitleText(getString(R.string.scan_history));
        this.emptyView = findViewById(R.id.empty);
        this.startTime = TimeUtils.now();

        // Both adapters exist before the lists are set up, since each list receives its adapter
        // straight away.
        this.scanAdapter = createScanAdapter();
        this.detectionAdapter = createDetectionAdapter();

        this.scanLogList = createRecyclerView(R.id.recyclerview1);
        this.scanLogList.setAdapter(this.scanAdapter);

        // LiveData delivers to this observer only once the activity is started, by which point the
        // tab buttons below are assigned.
        ScanOperationRepository.getRepository().getAllEntries().observe(this, this::updateScanList);

        this.appDetectionList = createRecyclerView(R.id.recyclerview2);
        this.appDetectionList.setAdapter(this.detectionAdapter);
        // The protection level is read once here, so the detection list stays filtered by the
        // level in effect when the screen opened.
        ScanManager.getScanConfig().observeFilesByType(ScanManager.getScanSettings().getProtectionLevel().getValue())
                .observe(this, this::updateDetectionList);


        this.scanOperationButton = findViewById(R.id.btn_scan_operation);
        this.appDetectionButton = findViewById(R.id.btn_app_detection);
        this.scanOperationButton.setOnClickListener( this::onScanTabClicked);
        this.appDetectionButton.setOnClickListener( this::onDetectionTabClicked);
        // No selectTab call here; the highlight and list visibility are first applied by the
        // delayed reselect after the first list update.
        this.selectedButton = this.scanOperationButton;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the time elapsed since onCreate under the "1b" key.
        SaasNetApi.logDuration("1b", TimeUtils.now() - this.startTime);
    }
}
