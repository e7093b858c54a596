/*
 * RecyclerView adapter base that keeps a list of items, inflates every row from one layout
 * resource into a CommonViewHolder, and leaves the filling of each row to subclasses through
 * bindItem. Both onBindViewHolder overloads store the position on the holder before binding, and
 * the overload without payloads passes null. setItems replaces the list: the first time with a
 * full refresh, and after that with a DiffUtil diff. Click and long-click listeners are attached
 * once per holder when it is created, and they pass the item at the holder's current adapter
 * position to the optional ItemClickListener.
 */
package app.click;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用CommonViewHolder的Adapter
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {
    public LayoutInflater inflater;
    public Context context;
    /**
     * Null until the list constructor or setItems supplies a list, and getItemCount reports 0 in
     * that case; setItems replaces the reference rather than changing the list.
     */
    public List<T> items;

    public int layoutResId;
    public ItemClickListener clickListener;

    public CommonAdapter(Context context, int layoutResId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    public CommonAdapter(Context context, int layoutResId, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public static ItemClickListener getClickListener(CommonAdapter adapter) {
        return adapter.clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public abstract void bindItem(CommonViewHolder holder, T item, List<Object> payloads);

    @Override
    public void onBindViewHolder(@NonNull final CommonViewHolder holder, int position, @NonNull List<Object> payloads) {
        holder.setPosition(position);
        bindItem(holder, items.get(position), payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull CommonViewHolder holder, int position) {
        holder.setPosition(position);
        // Payloads are null on this path, so bindItem implementations must accept a null payload
        // list as well as an empty one.
        bindItem(holder, items.get(position), null);
    }

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A null convertView makes create always inflate a fresh row, and -1 is only a placeholder
        // position until onBindViewHolder sets the real one.
        CommonViewHolder holder = CommonViewHolder.create(context, null, parent, layoutResId, -1);
        attachListeners(parent, holder, viewType);
        return holder;
    }

    // DiffUtil
    public void setItems(final List<T> newItems, boolean notifyChanged) {
        // 第一次绑定，不需要使用DiffUtil计算
        if (items == null) {
            // With notifyChanged the adapter keeps its own ArrayList copy, so later edits to the
            // caller's list do not reach it; without it the adapter shares the caller's list
            // object.
            if (notifyChanged) {
                items = new ArrayList<>(newItems);
            } else {
                items = newItems;
            }
            notifyDataSetChanged();
            Log.w("CommonAdapter", "notifyDataSetChanged");
            return;
        }

        // The callback reads items as the old list, so it must be built and diffed before items is
        // reassigned below.
        DiffUtil.Callback callback = new DiffUtil.Callback() {
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Identity and content both use T.equals, so an equal item is never reported as
                // changed. For example, old [a, b] and new [a, c] give "keep a, remove b, insert
                // c" and no change event.
                return items.get(oldItemPosition).equals(newItems.get(newItemPosition)); //T的equals判断
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return items.get(oldItemPosition).equals(newItems.get(newItemPosition)); //T的equals判断
            }

            @Override
            public int getOldListSize() {
                return items.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }
        };
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
        if (notifyChanged) {
            items = new ArrayList<>(newItems);
        } else {
            items = newItems;
        }
        // Dispatch happens after items points at the new list, so the rebinds that RecyclerView
        // triggers read the new data.
        diffResult.dispatchUpdatesTo(this);
    }

    public int getViewPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }

    public void attachListeners(final ViewGroup parent, final CommonViewHolder holder, int viewType) {
        if (isClickable(viewType)) {
            // The click listener is wrapped in ThrottledClickListener, but the long-click listener
            // below is attached unwrapped.
            holder.getItemView().setOnClickListener(new ThrottledClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is looked up at click time because the holder is reused for
                        // other rows after it was created.
                        int position = getViewPosition(holder);
                        // NO_POSITION is returned while the holder is being removed or while an
                        // update has not yet been laid out, so the click is ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        clickListener.onItemClick(parent, v, items.get(position), position);
                    }
                }
            }));

            holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        int position = getViewPosition(holder);
                        if (position == RecyclerView.NO_POSITION) {
                            return false;
                        }
                        return clickListener.onItemLongClick(parent, v, items.get(position), position);
                    }
                    // Returning false without a listener leaves the long click unconsumed.
                    return false;
                }
            });
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean hasClickListener() {
        return clickListener != null;
    }

    /**
     * Subclasses override this to skip listener wiring for chosen view types; the default wires
     * every type.
     */
    public boolean isClickable(int viewType) {
        return true;
    }

    @SuppressWarnings("unused")
    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface ItemClickListener<T> {
        void onItemClick(ViewGroup parent, View view, T item, int position);

        boolean onItemLongClick(ViewGroup parent, View view, T item, int position);
    }
}
