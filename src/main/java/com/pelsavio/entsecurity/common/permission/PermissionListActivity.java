/*
 * Shows the permissions the app needs, each with an icon, a title, a description and a marker when
 * granted, and walks the user through granting the missing ones. getPermissionLiveData loads the
 * permission types from ConfigKeys into the shared permissions field and feeds them to the list.
 * The continue button requests only the permissions still missing, or closes the screen when none
 * are. Each onResume checks again. Once all are granted it relabels the button, finishes after 300
 * ms and logs a completion event; otherwise it rebinds the rows so their markers match what the
 * user just granted.
 */
package com.pelsavio.entsecurity.common.permission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.helpers.FirebaseTracker;

import java.util.ArrayList;
import java.util.List;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import app.permission.ConfigKeys;

import app.support.BackgroundExecutor;

/*
 * 权限检查
 */
@SuppressLint("BatteryLife")
public class PermissionListActivity extends BaseListActivity<Integer> {

    /**
     * Set as a side effect of getPermissionLiveData during onCreate; requestMissingPermissions and
     * onResume read it, so they rely on onCreate having run first.
     */
    public ArrayList<Integer> permissions = null; //要求的权限项
    public Button continueButton = null;
    public boolean autoStart = false;

    /**
     * Keeps the list's order and collects only the permissions that fail the check; with two of
     * three granted, just the third is requested.
     */
    private void requestMissingPermissions(View view) {
        ArrayList<Integer> missing = new ArrayList<>();
        for (int perm : permissions) {
            if (!ConfigKeys.checkPermission(this, perm)) {
                missing.add(perm);
            }
        }
        if (missing.size() > 0) {
            ConfigKeys.requestPermissions(PermissionListActivity.this, missing, false, true);
        } else {
            // With nothing missing, the screen closes instead of issuing an empty request.
            finish();
        }
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {}

    @Override
    public void onItemCountChanged(int totalCount) {}

    /**
     * Each call builds a new LiveData holding one fixed snapshot; it does not track later changes
     * to the permission types.
     */
    public final LiveData<List<Integer>> getPermissionLiveData() {
        MutableLiveData<List<Integer>> liveData = new MutableLiveData<>();
        liveData.setValue(permissions = ConfigKeys.getPermissionTypes());
        return liveData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info("PermissionListActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_list);
        initRecyclerView(R.id.recyclerview, R.drawable.ic_divider, true);
        setAdapter(new CommonAdapter<Integer>(this, R.layout.permission_item) {
            @Override
            public void bindItem(CommonViewHolder holder, Integer item, List<Object> payloads) {
                holder.setImageRes(R.id.img_permission, ConfigKeys.getIconRes(item));
                holder.setTextRes(R.id.base_tv_11, ConfigKeys.getTitleRes(item));
                holder.setTextRes(R.id.base_tv_21, ConfigKeys.getDescriptionRes(item));
                // The status marker shows only for a granted permission and is re-evaluated each
                // time the row is bound.
                holder.setVisibility(R.id.base_img_status,
                        ConfigKeys.checkPermission(PermissionListActivity.this, item) ? View.VISIBLE : View.GONE);
            }
        });
        observeItems(getPermissionLiveData());
        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener((view) -> {
            requestMissingPermissions(view);
        });
        // With EXTRA_AUTO_START the request starts at once without a tap (not again when the
        // screen is recreated), and closing the screen later opens MainActivity.
        autoStart = getIntent().getBooleanExtra("EXTRA_AUTO_START", false);
        if (autoStart && savedInstanceState == null) {
            continueButton.callOnClick();
        }
    }

    @Override
    public void onDestroy() {
        Log.info("PermissionListActivity", "onDestroy");
        super.onDestroy();
        // Only an auto-started flow continues to the main screen once this list closes; a
        // configuration change destroys it without finishing.
        if (autoStart && isFinishing()) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        Log.info("PermissionListActivity", "onResume");
        super.onResume();
        // hasAllOf reads the permissions field filled in onCreate.
        if (ConfigKeys.hasAllOf(this, permissions)) {
            continueButton.setText(R.string.close);
            BackgroundExecutor.executeDelayed(300L, this::finish);
            FirebaseTracker.logAction(FirebaseTracker.Action.EV_Permissions_Completed);
        } else {
            // Rebinding every row refreshes the granted markers after the user returns from a
            // permission prompt.
            getAdapter().notifyDataSetChanged();
        }
    }
}
