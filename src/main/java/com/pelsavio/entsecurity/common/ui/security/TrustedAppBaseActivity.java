/*
 * A shared screen, generic over the item type, for choosing apps or files to add to the trusted
 * list. Subclasses supply the items as LiveData and define each item's title, description, icon
 * and how it is trusted. This class owns the checkbox selection, the bottom action bar and the
 * adapter. Pressing the action button calls trustApp once per selected item, shows the count and
 * closes the screen.
 */
package com.pelsavio.entsecurity.common.ui.security;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.click.CommonAdapter;
import app.click.CommonViewHolder;

import app.zenderen.AndroidUtils;

public abstract class TrustedAppBaseActivity<T>
        extends BaseListActivity<T> {
    public View bottomLayout;
    public Button actionButton;
    /**
     * Holds the items checked by the user; as a set it relies on the item type's equality, so each
     * item is held at most once.
     */
    public final HashSet<T> selectedItems = new HashSet<T>();

    /**
     * Supplies the items to show; the LiveData is observed only after the adapter is in place.
     */
    public abstract LiveData<List<T>> loadItems();
    /**
     * Called once for each selected item when the action button is pressed.
     */
    public abstract void trustApp(T t);
    public abstract Drawable getIcon(T t);
    public abstract String getSubtitle(T t);
    public abstract String getTitle(T t);

    private void addSelectedApps(View v) {
        Iterator iterator = selectedItems.iterator();
        while (iterator.hasNext()) {
            T item = (T)iterator.next();
            trustApp(item);
        }
        // The toast reports the size of the selection, which is how many times trustApp was
        // called.
        Toast.makeText(this, getString(R.string.privacy_approve_added_num, selectedItems.size()), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onItemCountChanged(int count) {
        findViewById(R.id.empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(View view, Object item, int position) {
        CheckBox check = (CheckBox) view.findViewById(R.id.cb_check);
        check.setChecked(!check.isChecked());
    }

    public final void setupViews() {
        bottomLayout = findViewById(R.id.ly_bottom);
        actionButton = findViewById(R.id.btn_action);
        // These views are looked up first because the adapter's selection callback updates them.
        actionButton.setOnClickListener(v -> addSelectedApps(v));

        initRecyclerView(R.id.recyclerview, R.drawable.ic_divider_with_margin, true);
        setAdapter(new CommonAdapter<T>(this, R.layout.trusted_app_item) {
            private void updateSelection(T t, CompoundButton view, boolean checked) {
                if (checked) {
                    selectedItems.add(t);
                } else {
                    selectedItems.remove(t);
                }

                // The bar and button follow the selection size: two checked items show the bar
                // with "(2)" in the label, and unchecking both hides the bar and disables the
                // button.
                bottomLayout.setVisibility(selectedItems.size() > 0 ? View.VISIBLE : View.GONE);
                actionButton.setEnabled(selectedItems.size() > 0);
                actionButton.setText(getString(R.string.privacy_approval_add_trusted_apps) + " (" +
                        selectedItems.size() + ")");
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void bindItem(CommonViewHolder holder, T t, List<Object> payloads) {
                // The recycled listener is cleared and the check state set before the new listener
                // is attached. Otherwise a recycled listener would fire and change the selection
                // for another item.
                holder.setOnCheckedChangeListener(R.id.cb_check, (CompoundButton.OnCheckedChangeListener) null);
                holder.setChecked(R.id.cb_check, selectedItems.contains(t));
                holder.setOnCheckedChangeListener(R.id.cb_check, (view, checked) -> updateSelection(t, view, checked));

                Drawable iconDrawable = getIcon(t);
                if (iconDrawable != null) {
                    // A null icon falls back to the generic Android icon; any other icon is scaled
                    // to size 32.
                    holder.setImageDrawable(R.id.appIcon, AndroidUtils.scaleDrawable(getContext(), iconDrawable, 32));
                } else {
                    holder.setImageRes(R.id.appIcon, R.drawable.ic_android);
                }
                holder.setText(R.id.tv_title, getTitle(t));

                String subTitle = getSubtitle(t);
                // An empty or null subtitle hides the description view.
                holder.setVisibility(R.id.tv_desc, !TextUtils.isEmpty(subTitle) ? View.VISIBLE : View.GONE);
                holder.setText(R.id.tv_desc, subTitle);
            }
        });

        // Observed last, so items arriving from the LiveData always find the adapter already set.
        observeItems(loadItems());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupViews, which looks up views in it.
        setContentView(R.layout.activity_trusted_items);
        setupViews();
    }
}
