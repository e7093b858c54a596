/*
 * Lists the stored web-protection history from the tracker Store and, in debug mode only, shows
 * the details of a tapped entry in a dialog. Entries with level 1000 use a second row layout
 * showing the app and a block reason. All other entries show the time, URL, a risk badge, the
 * category text and a copy button. The row binder and the detail dialog share the category, reason
 * and block-status helpers, and static wrappers let the anonymous adapter call them with the
 * activity passed in. On destroy it logs how long the screen was open since lastLoadTime.
 */
package com.pelsavio.entsecurity.common.ui.wtp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.about.AppInfo;
import app.blockpage.BlockPage;
import app.blockpage.TypeNameResources;
import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.config2.BaseConfig;
import app.zenderen.AppListUtil;
import app.token.SaasNetApi;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper;
import com.pelsavio.unified.helpers.TimeUtils;
import entity.HistoryEntry;
import com.pelsavio.mars.marssdk.scan.Store;

import java.text.DateFormat;
import java.util.List;

public class WtpHistoryActivity extends BaseListActivity<HistoryEntry> {

    @Override
    public void onItemCountChanged(int n) {

    }

    @Override
    public void onItemClicked(View v, Object obj, int nPos) {
        // The detail dialog runs only when AppInfo.debugMode is set; otherwise taps do nothing.
        if (!AppInfo.debugMode) return;
        StringBuilder sb = new StringBuilder();
        final HistoryEntry item = (HistoryEntry) obj;

        // Falls back to the package name when no app label is found.
        String app_name = AppListUtil.getAppLabel(item.getPkgName());
        if (TextUtils.isEmpty(app_name)) {
            app_name = item.getPkgName();
        }
        sb.append("\n").append(getString(R.string.app)).append(" ").append(app_name).append("\n\n");

        sb.append(DateFormat.getInstance().format(item.getDateCreated())).append("\n\n");

        // Level 1000 entries get the reason text; all others get the category plus the risk type
        // name for their level.
        if (item.getLevel() == 1000) {
            sb.append(describeReason(item)).append("\n\n");
        } else {
            sb.append(describeCategory(item)).append("\n\n");
            sb.append(getString(TypeNameResources.getRiskTypeName(item.getLevel()))).append("\n\n");
        }
        sb.append(item.getUrl()).append("\n\n");

        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder
            .setTitle(R.string.web_guard)
            .setMessage(sb.toString())
            .setPositiveButton(R.string.ok, WtpHistoryActivity::dismissDialog);
        showDialog(builder);
    }

    public static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("BaseListActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        setTitleText(getString(SaaSConst.isZtsaMode() ? R.string.secure_access_history : R.string.web_guard_history ));

        Store store = BaseConfig.getInstance().getTracker();
        CommonAdapter<HistoryEntry> result = new CommonAdapter<HistoryEntry>(this, R.layout.wtp_history_child) {
            @Override
            public void bindItem(CommonViewHolder holder, HistoryEntry item, List<Object> pl) {
                // Switches between the two child layouts on each row. Each branch sets both
                // visibilities, so a recycled row never keeps the other layout.
                if (item.getLevel() == 1000) {
                    holder.setVisibility(R.id.ly_wrs_child_body, View.GONE);
                    holder.setVisibility(R.id.ly_ztsa_child_body, View.VISIBLE);

                    holder.setText(R.id.tv_ztnp_time, DateFormat.getInstance().format(item.getDateCreated()));
                    holder.setText(R.id.tv_ztnp_app, item.getPkgName());

                    holder.setText(R.id.tv_ztnp_reason, describeReason(item));
                } else {
                    // URL, Reason
                    holder.setVisibility(R.id.ly_wrs_child_body, View.VISIBLE);
                    holder.setVisibility(R.id.ly_ztsa_child_body, View.GONE);

                    holder.setText(R.id.tv_time, DateFormat.getInstance().format(item.getDateCreated()));
                    holder.setText(R.id.tv_url, item.getUrl());

                    // Level 1 and level 2 have their own risk text, colour and background; any
                    // other level gets the normal style with one of two texts.
                    if (item.getLevel() == 1) {
                        holder.setTextRes(R.id.tv_level, R.string.risk_type_name_1);
                        holder.setTextColor(R.id.tv_level, getColor(R.color.risk_fatal));
                        holder.setBackgroundRes(R.id.tv_level, R.drawable.ic_risk_bg_fatal);
                    } else if (item.getLevel() == 2) {
                        holder.setTextRes(R.id.tv_level, R.string.risk_type_name_2);
                        holder.setTextColor(R.id.tv_level, getColor(R.color.risk_high));
                        holder.setBackgroundRes(R.id.tv_level, R.drawable.ic_risk_bg_high);
                    } else {
                        // Example: an entry with level 0, category 5 and type 1 gets the
                        // block_type_name_90 badge. The same entry with type 2 or 3, or with
                        // category 0, gets the on_black_list badge.
                        if (item.getLevel() == 0 && item.getCategory() > 0 && !isBlockedEntry(WtpHistoryActivity.this, item)) {
                            holder.setTextRes(R.id.tv_level, R.string.block_type_name_90);
                            holder.setTextColor(R.id.tv_level, getColor(R.color.risk_normal));
                            holder.setBackgroundRes(R.id.tv_level, R.drawable.ic_risk_bg_normal);
                        } else {
                            holder.setTextRes(R.id.tv_level, R.string.on_black_list);
                            holder.setTextColor(R.id.tv_level, getColor(R.color.risk_normal));
                            holder.setBackgroundRes(R.id.tv_level, R.drawable.ic_risk_bg_normal);
                        }
                    }

                    holder.setText(R.id.tv_category, getCategoryText(WtpHistoryActivity.this, item));

                    holder.setOnClickListener(R.id.img_cpy, view -> copyUrl(item, view));
                }

            }

            private void copyUrl(HistoryEntry it, View view) {
                Log.debug("WtpHistoryActivity", "click img copy ...");
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    Log.debug("WtpHistoryActivity", "set clip data: " + it.getUrl());
                    // Copies the URL as plain text with no label and confirms with a toast; a
                    // missing clipboard service is only logged.
                    ClipData clip = ClipData.newPlainText(null, it.getUrl());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(WtpHistoryActivity.this, R.string.url_copied, Toast.LENGTH_LONG).show();
                } else {
                    Log.warn("WtpHistoryActivity", "no ClipboardManager");
                }
            }
        };
        setAdapter(result);

        // Rows are bound to the tracker store's entries through observeItems.
        observeItems(store.getEntries());
    }

    public static String getCategoryText(WtpHistoryActivity self, HistoryEntry item) {
        return self.describeCategory(item);
    }

    public final String describeCategory(HistoryEntry item) {
        // Type 2 or 3 entries show the list text instead of category names, which matches the
        // on_black_list badge in the row.
        if (isBlockStatus(item)) return getString(R.string.on_black_list);
        return BlockPage.getCategoryNames(this, item.getCategory());
    }

    public static String getReasonText(WtpHistoryActivity self, HistoryEntry item) {
        return self.describeReason(item);
    }

    public final String describeReason(HistoryEntry item) {
        // The reason text is looked up from the entry's category, not from its type or level.
        return ZtsaHelper.getBlockTypeName(item.getCategory());
    }

    public static boolean isBlockedEntry(WtpHistoryActivity self, HistoryEntry item) {
        return self.isBlockStatus(item);
    }

    public final boolean isBlockStatus(HistoryEntry item) {
        // Types 2 and 3 count as list blocks; every other type does not.
        return item.getType() == 2 || item.getType() == 3;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Logs the time since lastLoadTime under the "1c" key when the screen is destroyed.
        SaasNetApi.logDuration("1c", TimeUtils.now() - lastLoadTime);
    }
}
