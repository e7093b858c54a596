/*
 * Lists trust entries on a screen built on the shared list activity: onCreate sets the title,
 * installs an adapter that renders each entry into the common log-item layout, and then binds the
 * list to the live data from the scan configuration so the rows follow its updates.
 */
package com.pelsavio.entsecurity.saas.ui;

import android.os.Bundle;
import android.view.View;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.db.MdmTrustEntry;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;

import java.util.List;

public class ApprovedAppsActivity extends BaseListActivity<MdmTrustEntry> {
    @Override
    public void onItemCountChanged(int itemCount) {
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.approved_apps));

        setAdapter(new CommonAdapter<MdmTrustEntry>(this, R.layout.base_log_item) {
            @Override
            public void bindItem(CommonViewHolder view, MdmTrustEntry item, List<Object> payloads) {
                view.setText(R.id.base_tv_11, item.getPackageName());
                view.setText(R.id.base_tv_12, Integer.toString(item.getVersionCode()));
                view.setText(R.id.base_tv_21, item.getCertHash());
                // This screen shows no status, so the shared layout's status icon is hidden on
                // every row.
                view.setVisibility(R.id.base_img_status, View.GONE);
            }
        });

        observeItems(ScanManager.getScanConfig().observeScanHistory());
    }
}
