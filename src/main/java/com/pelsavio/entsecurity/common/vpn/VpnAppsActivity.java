/*
 * Lists the apps the VPN targets, each with its label and icon, and shows the package name in a
 * dialog when a row is tapped. loadAppList builds the entries on a background executor and posts
 * them to a LiveData that the base list activity observes. The adapter's bindItem marks each row
 * according to the ZTSA SWG app list and VpnUtil's supported apps.
 */
package com.pelsavio.entsecurity.common.vpn;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.obtedex.AppEntry;

import net.obtedex.AppLabelComparator;

import app.click.CommonViewHolder;

import app.click.CommonAdapter;

import app.zenderen.AppListUtil;
import app.zenderen.AndroidUtils;

import app.about.AppInfo;

import app.support.BackgroundExecutor;

import agent.core.AppSettings;

public class VpnAppsActivity extends BaseListActivity<AppEntry>
{
  private static final String TAG = "VpnAppsActivity";

  /**
   * Handler for the dialog's OK button; it only dismisses the dialog.
   */
  public static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.debug(TAG, "onCreate()");
    super.onCreate(savedInstanceState);

    setAdapter(new CommonAdapter<AppEntry>(this, R.layout.wtp_child_item) {

      @Override
      public void bindItem(CommonViewHolder holder, AppEntry entry, List<Object> payLoads) {
        holder.setText(R.id.tv_title, entry.label);

        // Suffix shown beside the label; hidden when empty.
        String mark = "";
        // " *" marks an app in the SWG app list under ZTSA mode with secure access on, and " #"
        // marks a supported app; an app that is in both shows " * #".
        if (AppSettings.INSTANCE.isSecureAccessEnabled() && SaaSConst.isZtsaMode()
            && ZtsaPreferences.getSwgApps().contains(entry.packageName)) {
          mark += " *";
        }

        if (VpnUtil.isInSupportedApps(entry.packageName)) {
          mark += " #";

        }

        holder.setVisibility(R.id.tv_mark, TextUtils.isEmpty(mark) ? View.GONE : View.VISIBLE);
        holder.setText(R.id.tv_mark, mark);

        if (entry.icon == null) {
          holder.setImageRes(R.id.img_icon, R.drawable.ic_android);
        } else {
          holder.setImageDrawable(R.id.img_icon, entry.icon);
        }
      }
    });

    loadAppList();
  }

  public void loadAppList() {
    final MutableLiveData<List<AppEntry>> items = new MutableLiveData<>();
    final List<AppEntry> entries = new ArrayList<>();

    // Labels and icons are read off the main thread, and only this task touches entries.
    BackgroundExecutor.submit(()-> {
      final Collection<String> packages = VpnUtil.getTargetApps();
      if (packages != null) {
        for (String packageName : packages) {
          AppEntry entry = new AppEntry();

          entry.packageName = packageName;
          entry.label = AppListUtil.getAppLabel(packageName);

          final Drawable drawable = AppListUtil.getAppIcon(packageName);

          // An app with no icon is left out of the list entirely.
          if (drawable != null) {
            entry.icon = AndroidUtils.scaleDrawable(AppInfo.appContext, drawable, 24);

            entries.add(entry);

            // A copy is posted after each app, so the list fills in as it loads and the observer
            // never holds the list that is sorted later.
            items.postValue(new ArrayList<>(entries));
          }
        }

        entries.sort(new AppLabelComparator());

        // The final post replaces the partly built list with the label-sorted one.
        items.postValue(new ArrayList<>(entries));
      }
    });

    // This is set on the calling thread before observing, so the screen starts from an empty list
    // while the background task runs.
    items.setValue(new ArrayList<>());
    observeItemsWithFlag(items, true);
  }

  @Override
  public void onItemCountChanged(int count) {
  }

  @Override
  public void onItemClicked(View view, Object owner, int position) {
    try {
      // owner should be the AppEntry of the tapped row; any exception here is printed and no
      // dialog appears.
      AppEntry entry = (AppEntry) owner;

      AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();
      alertDialogBuilder
          .setTitle(entry.label)
          .setMessage(entry.packageName)
          .setPositiveButton(R.string.ok, (DialogInterface paramDialogInterface, int paramInt) -> {
            dismissDialog(paramDialogInterface, paramInt);
          });

      showDialog(alertDialogBuilder);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
