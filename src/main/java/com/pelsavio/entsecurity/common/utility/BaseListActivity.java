/*
 * Base list screen that shows a RecyclerView of T items and an empty view from the
 * base_list_activity layout. onCreate sets the layout and configures the list; a subclass then
 * calls setAdapter and observeItems. Each LiveData emission passes through onDataChanged, which
 * replaces items, pushes them to the adapter, toggles the empty view and reports the count to
 * onItemCountChanged. Item clicks reach onItemClicked unless the adapter already has its own
 * listener.
 */
package com.pelsavio.entsecurity.common.utility;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.helpers.TimeUtils;

import java.util.List;
import java.util.Objects;

import app.click.CommonAdapter;
import app.click.DividerDecoration;

public abstract class BaseListActivity<T> extends BaseTitleActivity {

    public View emptyView;
    public RecyclerView recyclerView;
    public CommonAdapter<T> adapter;
    public List<T> items;

    public long lastLoadTime = 0;

    /**
     * items arrives as a raw List from the observer. A null emission counts as zero items, so the
     * empty view is shown.
     */
    private void onDataChanged(boolean animation, List items) {

        this.items = items;
        this.adapter.setItems(this.items, animation);

        int count = this.items != null ? this.items.size() : 0;

        // empty view
        if (emptyView != null) {
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }

        onItemCountChanged(count);
    }

    public CommonAdapter<T> getAdapter(){
        return adapter;
    }

    public List<T> getItems() {
        return items;
    }

    public abstract void onItemClicked(View view, Object item, int position);

    public abstract void onItemCountChanged(int count);

    public TextView getEmptyDescView() {
        return findViewById(R.id.empty_desc);
    }

    public void setupRecyclerView(@IdRes int resId) {
        initRecyclerView(resId, R.drawable.ic_divider_with_margin, true);
    }

    /**
     * If the id is not in the layout, recyclerView stays null and nothing is configured, but
     * lastLoadTime is still stamped. The divider drawable must resolve, or requireNonNull throws.
     */
    public void initRecyclerView(@IdRes int resId, @DrawableRes int divider, boolean drawAfterEveryItem) {

        recyclerView = findViewById(resId);

        if(recyclerView != null) {

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(layoutManager);

            DefaultItemAnimator animator = new DefaultItemAnimator();

            recyclerView.setItemAnimator(animator);

            DividerDecoration dividerDecoration = new DividerDecoration(this, 1, drawAfterEveryItem);

            dividerDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, divider)));

            recyclerView.addItemDecoration(dividerDecoration);
        }

        lastLoadTime = TimeUtils.now();
    }

    /**
     * Must run after the RecyclerView is set up, because the adapter is attached to recyclerView
     * at the end.
     */
    public void setAdapter(CommonAdapter<T> adapter) {

        this.adapter = adapter;

        if(!adapter.hasClickListener()) {

            CommonAdapter.ItemClickListener listener = new CommonAdapter.ItemClickListener() {

                @Override
                public void onItemClick(ViewGroup viewGroup, View view, Object item, int position) {

                    // Views without a tag are ignored.
                    if(view.getTag() != null)
                        BaseListActivity.this.onItemClicked(view, item, position);
                }

                @Override
                public boolean onItemLongClick(ViewGroup viewGroup, View view, Object o, int position) {
                    // Long clicks are never consumed.
                    return false;
                }
            };

            this.adapter.setClickListener(listener);
        }

        recyclerView.setAdapter(this.adapter);
    }

    public void observeItems(LiveData<List<T>> itemListLiveData) {
        observeItemsWithFlag(itemListLiveData, false);
    }

    public void observeItemsWithFlag(LiveData<List<T>> itemListLiveData, boolean animation) {

        // A null LiveData is skipped and the list is left as it was.
        if(itemListLiveData == null)
            return;

        // Using the activity as owner ties the updates to its lifecycle.
        itemListLiveData.observe(this, (l) -> BaseListActivity.this.onDataChanged(animation, l));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.error("BaseListActivity", "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list_activity);

        emptyView = findViewById(R.id.empty);

        setupRecyclerView(R.id.recyclerview);
    }
}
