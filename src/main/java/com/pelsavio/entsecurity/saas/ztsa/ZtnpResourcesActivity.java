/*
 * Lists the resources loaded by ZtsaHelper.loadAppList, each with a title, an optional description
 * and an icon or a default image. When offline, loadResources fills the list at once from
 * loadAppList. When online, it first publishes an empty list, then updates and reloads on a
 * background thread and posts the result. The empty view shows a wait text until items arrive.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.helpers.StringHelper;

import app.support.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

public class ZtnpResourcesActivity extends BaseListActivity<ZtsaHelper.AppInfo> {

    /**
     * Runs on a background thread, so the list reaches observers with postValue rather than
     * setValue; it fills a list of its own, not the one loadResources already shows.
     */
    private void fetchAndPublish(List<ZtsaHelper.AppInfo> list, MutableLiveData<List<ZtsaHelper.AppInfo>> data) {
        ZtnpResourceUpdater.updateAppList();
        ZtsaHelper.loadAppList(this, list,  true);
        data.postValue(list);
    }

    @Override
    public void onItemCountChanged(int allItemCount) {
        ;
    }

    @Override
    public void onItemClicked(View view, Object itemData, int position) {
        ;
    }

    public void loadResources() {
        MutableLiveData<List<ZtsaHelper.AppInfo>> data = new MutableLiveData<>();
        List<ZtsaHelper.AppInfo> list = new ArrayList<ZtsaHelper.AppInfo>();
        // Offline, only loadAppList runs and ZtnpResourceUpdater is skipped. Online, the list here
        // stays empty until fetchAndPublish posts its own.
        if (!StringHelper.isNetworkAvailable()) {
            ZtsaHelper.loadAppList(this, list, true);
        }
        else {
            BackgroundExecutor.execute(()-> fetchAndPublish(new ArrayList<>(), data));
        }
        // Set before observing, so the observer receives the current list immediately: the full
        // list offline, an empty one online.
        data.setValue(list);
        observeItemsWithFlag(data, true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.debug("Ztsa.ZtnpServicesActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        CommonAdapter<ZtsaHelper.AppInfo> adapter = new CommonAdapter<ZtsaHelper.AppInfo>(this, R.layout.wtp_child_item) {
            @Override
            public void bindItem(CommonViewHolder helper, ZtsaHelper.AppInfo item, List<Object> payloads) {
                helper.setText(R.id.tv_title, item.name);
                helper.setText(R.id.tv_desc, item.description);
                // The description view is hidden when the text is null or empty, so titles without
                // one take no extra space.
                helper.setVisibility(R.id.tv_desc, TextUtils.isEmpty(item.description)? View.GONE : View.VISIBLE);
                Drawable icon = item.icon;
                if (icon == null) {
                    helper.setImageRes(R.id.img_icon, R.drawable.ic_corp_default_resource);
                } else {
                    helper.setImageDrawable(R.id.img_icon, icon);
                }
            }
        };
        // The wait text stays visible while the published list is empty, for example online before
        // the background load posts.
        getEmptyDescView().setText(R.string.wait);
        setAdapter(adapter);
        loadResources();
    }
}
