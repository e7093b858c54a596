/*
 * Shows one scanned app or package file in a wrap-content window: name, icon, version or path,
 * risk rating, and a list of privacy entries. Callers pass everything through intent extras, and
 * start() writes most of them. onCreate runs readExtras to fill the fields and build privacyInfo,
 * then setupViews, which depends on those fields, so the order matters. One button uninstalls the
 * app or removes the file. The other adds the item to or removes it from the trust records in
 * ScanData, posts EventBus events, and returns result 201 or 202 carrying dbId.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.tmmssuite.scan.data.info.PrivacyInfo;
import com.pelsavio.unified.event.BaseEvent;

import app.about.DeviceUtils;
import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import event.model.PayloadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import agent.core.AppSettings;

public class PrivacyAppDetail extends BaseListActivity<PrivacyInfo.PrivacyEntry> {

    /**
     * Read only from KEY_DB_ID, which start() never writes, so it is null unless the caller builds
     * its own intent.
     */
    public String dbId;
    public String filePath;
    /**
     * 1 means an installed app, addressed by packageName. Any other value, including the default
     * 0, takes the file-path branches.
     */
    public int appType;
    /**
     * 1, 2 and 3 select the low, medium and high ratings, and other values leave the rating views
     * as laid out.
     */
    public int riskLevel;

    public String packageName;
    public String appName;
    public String leakBits;

    public boolean fromApproveList;
    /**
     * Read from KEY_FROM_ADD_APPROVE, which start() does not set. It only hides buttons.
     */
    public boolean fromAddApprove;

    public PrivacyInfo privacyInfo;

    /**
     * Returns Unit so it can act as the callback for ScanData.isInTrust. When the item is found
     * trusted, the trust button and its divider are hidden.
     */
    public static Unit hideActions(Button trustButton, View buttonDivider, Boolean uninstallable) {
        if (uninstallable) {
            trustButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
        return Unit.INSTANCE;
    }

    /**
     * For apps, PackageManager supplies the current versionCode and versionName. If the package is
     * gone, a toast shows and nothing is recorded, posted or finished. Files are recorded by path.
     * Either way the trusted event is keyed by package name or by path.
     */
    private void approveApp(DialogInterface dialog, int id) {
        if (appType == 1) {
            PackageManager pm = getPackageManager();
            PackageInfo info;
            try {
                info = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                Toast.makeText(getApplicationContext(), R.string.privacy_unable_to_add_approve, Toast.LENGTH_SHORT).show();
                return;
            }

            ScanData.updateRecordWithDetails(false,
                    packageName, appName, info.versionCode, info.versionName, filePath, leakBits, riskLevel, null, null);
            EventBus.getDefault().post(new PayloadEvent(packageName, BaseEvent.EventType.ACTION_APP_TRUSTED));
        } else {
            ScanData.updateRecordWithPath(false, packageName, appName, filePath, leakBits, riskLevel, null, null);
            EventBus.getDefault().post(new PayloadEvent(filePath, BaseEvent.EventType.ACTION_APP_TRUSTED));
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_DB_ID", dbId);
        setResult(201, intent);
        Toast.makeText(getApplicationContext(), R.string.privacy_approve_added, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void toggleTrust(TextView view, View button) {
        // With the policy disabled or the item not installed, this button reads Close (see
        // setupViews) and just finishes.
        if (!AppSettings.sPolicyConfig.isEnabled() || !privacyInfo.installed) {
            finish();
            return;
        }

        // Adding trust needs confirmation: approveApp runs on Yes and finishes itself. Returning
        // here keeps the screen open behind the dialog.
        if (!fromApproveList) {
            AlertDialog.Builder builder = createAlertDialogBuilder();
            builder.setTitle(view.getText()).setMessage(R.string.privacy_approve_confirm)
                    .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, this::approveApp);
            showDialog(builder);
            Log.error("PrivacyAppDetail", "showDialog");
            return;
        } else {
            if (appType == 1) {
                ScanData.removeTrustByPackage(packageName);
                EventBus.getDefault().post(new PayloadEvent(packageName, BaseEvent.EventType.ACTION_APP_UNTRUSTED));
            } else {
                ScanData.removeTrustByFilePath(filePath);
                EventBus.getDefault().post(new PayloadEvent(filePath, BaseEvent.EventType.ACTION_APP_UNTRUSTED));
            }

            // After the untrusted event, a reload event is posted so listeners rebuild the scan
            // results.
            EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_RELOAD_SCAN_RESULT));

            Intent intent = new Intent();
            intent.putExtra("KEY_DB_ID", dbId);
            setResult(202, intent);
            Toast.makeText(getApplicationContext(), R.string.privacy_approve_removed, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * Apps go to the system uninstall screen through ACTION_DELETE with a package: URI, and files
     * are removed directly with true as the last flag. The screen finishes without waiting for the
     * outcome.
     */
    private void uninstallApp(View b) {
        if (appType == 1) {
            Uri uri = Uri.parse("package:" + packageName);
            Intent rmIntent = new Intent(Intent.ACTION_DELETE, uri);
            startActivity(rmIntent);
        } else {
            DeviceUtils.removeApp(getApplicationContext(), filePath, riskLevel, true);
        }

        finish();
    }

    /**
     * The entry list is display-only, so count changes and row taps are ignored.
     */
    @Override
    public void onItemCountChanged(int inputSize) {

    }

    @Override
    public void onItemClicked(View view, Object object, int position) {

    }

    /**
     * Writes every extra that readExtras reads except KEY_DB_ID and KEY_FROM_ADD_APPROVE.
     */
    public static void start(Context context, String packageName, String appName,
                             String filePath, int appType, String leakBits, int riskLevel, boolean fromApproveList) {
        Intent intent = new Intent(context, PrivacyAppDetail.class);

        intent.putExtra("KEY_PACKAGE_NAME", packageName);
        intent.putExtra("KEY_APP_NAME", appName);
        intent.putExtra("KEY_LEAK_BITS", leakBits);
        intent.putExtra("KEY_RISK_LEVEL", riskLevel);

        intent.putExtra("KEY_FILE_PATH", filePath);
        intent.putExtra("KEY_TYPE", appType);
        intent.putExtra("KEY_FROM_APPROVE_LIST", fromApproveList);
        context.startActivity(intent);
    }

    /**
     * A new LiveData holding a fixed-size list backed by privacyEntries. setValue needs the main
     * thread, which holds because this is reached from onCreate.
     */
    public MutableLiveData<List<PrivacyInfo.PrivacyEntry>> getItems2() {
        MutableLiveData<List<PrivacyInfo.PrivacyEntry>> data = new MutableLiveData<>();
        data.setValue(Arrays.asList(privacyInfo.privacyEntries));
        return data;
    }

    public final void setupViews() {
        ImageView ivIcon = findViewById(R.id.privacy_app_icon);
        TextView tv = findViewById(R.id.privacy_app_name);
        TextView tv2 = findViewById(R.id.privacy_app_version);
        Button b1 = findViewById(R.id.privacy_action_uninstall);
        Button b2 = findViewById(R.id.privacy_action_approve);
        View t = findViewById(R.id.dummy);

        // Files keep the uninstall button's layout label.
        if (appType == 1) {
            b1.setText(R.string.privacy_button_uninstall);
        }

        // Uninstall is hidden in both approve flows and for items that are not installed.
        if (fromAddApprove || fromApproveList || !privacyInfo.installed) {
            b1.setVisibility(View.GONE);
            t.setVisibility(View.GONE);
        }

        if (!fromAddApprove && !fromApproveList) {
            // Trust state is queried only for installed apps, or files that still exist on disk,
            // when both approve flags are off.
            if ((appType == 1) || new File(filePath).exists()) {
                if (privacyInfo.installed) {
                    ScanData.isInTrust(packageName, filePath, found -> hideActions(b2, t, found));
                }
            } else {
                Log.debug("PrivacyAppDetail", filePath + " does not exist");
            }
        }

        // In removal mode the trust button is stretched to full width, since uninstall is already
        // hidden.
        if (fromApproveList) {
            b2.setText(R.string.privacy_approve_remove);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            b2.setLayoutParams(params);
        }

        // Set last, so Close overrides the removal label too.
        if (!AppSettings.sPolicyConfig.isEnabled() || !privacyInfo.installed) {
            b2.setText(R.string.close);
        }

        b2.setOnClickListener((v) -> {
            toggleTrust(tv, v);
        });

        b1.setOnClickListener((v) -> {
            uninstallApp(v);
        });

        // Example: an empty appName with appType 2 shows filePath as the title.
        if (!TextUtils.isEmpty(privacyInfo.appName)) {
            tv.setText(privacyInfo.appName);
        } else if (appType == 1) {
            tv.setText(packageName);
        } else {
            tv.setText(filePath);
        }

        Drawable ic = privacyInfo.icon;
        if (ic != null) {
            ivIcon.setImageDrawable(ic);
        } else {
            ivIcon.setImageResource(R.drawable.ic_android);
        }

        // The second line shows the version for apps (hidden when null) and the path for files.
        if (appType == 1) {
            if (null != privacyInfo.versionName) tv2.setText(privacyInfo.versionName);
            else tv2.setVisibility(View.GONE);
        } else {
            tv2.setText(filePath);
        }

        ImageView ratingImg = findViewById(R.id.privacy_rating_detail_img);
        TextView ratingTxt = findViewById(R.id.privacy_rating_detail);

        switch (riskLevel) {
            case 1:
                ratingImg.setImageResource(R.mipmap.icon_status_low_risk);
                ratingTxt.setText(R.string.low_risk);
                ratingTxt.setTextColor(Color.rgb(234, 149, 0));
                break;
            case 2:
                ratingImg.setImageResource(R.mipmap.icon_status_medium_risk);
                ratingTxt.setText(R.string.medium_risk);
                ratingTxt.setTextColor(Color.rgb(235, 98, 0));
                break;
            case 3:
                ratingImg.setImageResource(R.mipmap.icon_status_high_risk);
                ratingTxt.setText(R.string.high_risk);
                ratingTxt.setTextColor(Color.rgb(220, 15, 15));
                break;
            default:
                break;
        }

        // Called last because the adapter's items come from privacyInfo, which readExtras built.
        setupList();
    }

    public final void readExtras() {
        Intent intent = getIntent();

        dbId = intent.getStringExtra("KEY_DB_ID");
        filePath = intent.getStringExtra("KEY_FILE_PATH");
        appType = intent.getIntExtra("KEY_TYPE", 0);
        riskLevel = intent.getIntExtra("KEY_RISK_LEVEL", 0);
        fromApproveList = intent.getBooleanExtra("KEY_FROM_APPROVE_LIST", false);
        fromAddApprove = intent.getBooleanExtra("KEY_FROM_ADD_APPROVE", false);

        packageName = intent.getStringExtra("KEY_PACKAGE_NAME");
        appName = intent.getStringExtra("KEY_APP_NAME");
        leakBits = intent.getStringExtra("KEY_LEAK_BITS");

        // Null extras become empty strings, so PrivacyInfo.create and new File(filePath) never
        // receive null.
        if (leakBits == null) leakBits = "";
        if (filePath == null) filePath = "";
        if (packageName == null) packageName = "";

        // appType 1 maps to the APP type name, and anything else maps to PACKAGE.
        privacyInfo = PrivacyInfo.create(this, packageName, appName,
                filePath, leakBits, (appType == 1) ? PrivacyInfo.AppType.APP.name() : PrivacyInfo.AppType.PACKAGE.name());
    }

    public void setupList() {
        // Each row shows an entry's key and value, with both status views hidden.
        CommonAdapter<PrivacyInfo.PrivacyEntry> adapter = new CommonAdapter<PrivacyInfo.PrivacyEntry>(PrivacyAppDetail.this, R.layout.base_log_item) {
            @Override
            public void bindItem(CommonViewHolder holder, PrivacyInfo.PrivacyEntry entry, List<Object> payloads) {
                holder.setText(R.id.base_tv_11, entry.key);
                holder.setText(R.id.base_tv_21, entry.value);
                holder.setVisibility(R.id.ly_status, View.GONE);
                holder.setVisibility(R.id.base_img_status, View.GONE);
            }
        };

        initRecyclerView(R.id.recycler_view, R.drawable.ic_divider_with_margin, false);
        setAdapter(adapter);
        observeItems(getItems2());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_app_detail);
        setActionBarVisible(false);
        // Shrinks the window to its content instead of filling the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // readExtras must run before setupViews, which reads every field it sets.
        readExtras();
        setupViews();
    }
}
