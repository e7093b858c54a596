/*
 * Shows the stored policies as key and value rows. loadPolicies copies each key of the policy JSON
 * into a PolicyItem with its string value and wraps the list in live data, and onCreate installs
 * an adapter for the shared log-item layout before observing that data. The list is set once, so
 * the rows show the policies as they were when the screen was created.
 */
package com.pelsavio.entsecurity.saas.ui;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import app.token.ProtectionState;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PolicyActivity extends BaseListActivity<PolicyActivity.PolicyItem> {
    @Override
    public void onItemCountChanged(int itemCount) {
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {
    }

    /**
     * Key and value for one row; equals compares keys and treats two null values as equal, while a
     * null and a non-null value differ.
     */
    public static class PolicyItem {
        public String key;
        public String value;

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (other instanceof PolicyItem) {
                PolicyItem item = (PolicyItem) other;
                return key.equals(item.key) && (value == item.value || (value != null && item.value != null && value.equals(item.value)));
            }
            return false;
        }
    }

    /**
     * The list is built synchronously and set with setValue, which must run on the main thread, as
     * it does from onCreate; when no policies are stored the list is empty rather than null.
     */
    public MutableLiveData<List<PolicyItem>> loadPolicies() {
        MutableLiveData<List<PolicyItem>> result = new MutableLiveData<>();
        List<PolicyItem> data = new ArrayList<>();
        JSONObject jsonObj = ProtectionState.getInstance().getPolicies();
        if (jsonObj != null) {
            Iterator<String> it = jsonObj.keys();
            while (it.hasNext()) {
                PolicyItem item = new PolicyItem();
                item.key = it.next();
                // optString returns values that are not strings in their string form, so numbers
                // and nested objects still show as text.
                item.value = jsonObj.optString(item.key, "");
                data.add(item);
            }
        }
        result.setValue(data);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new CommonAdapter<PolicyItem>(this, R.layout.base_log_item) {
            @Override
            public void bindItem(CommonViewHolder view, PolicyItem item, List<Object> payloads) {
                view.setText(R.id.base_tv_11, item.key);
                // Long entries are shown on their own row instead of beside the key
                if (item.value != null && item.value.length() + item.key.length() > 40) {
                    view.setText(R.id.base_tv_21, item.value);
                    view.setVisibility(R.id.base_tv_21, View.VISIBLE);
                    view.setVisibility(R.id.ly_status, View.GONE);
                } else {
                    view.setText(R.id.base_tv_12, item.value);
                    view.setVisibility(R.id.ly_status, View.VISIBLE);
                    view.setVisibility(R.id.base_tv_21, View.GONE);
                }
                view.setVisibility(R.id.base_img_status, View.GONE);
            }
        });

        observeItems(loadPolicies());
    }
}
