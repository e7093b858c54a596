/*
 * Turns a two-level group/child structure, supplied by the abstract methods, into flat
 * RecyclerView rows. visibleItems holds one ExpandableItem per group together with that group's
 * children. findItem and countVisible walk it to map a flat position to a group or child, counting
 * children only under expanded groups. Group rows use view type 0 and an ExpandableViewHolder
 * whose click flips expanded and redraws everything; child rows use type 1 and subclass-made
 * holders. refreshItems rebuilds the structure and applies a DiffUtil diff; the constructor calls
 * it, so the subclass getters run before the subclass constructor body.
 */
package app.click;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.android.base.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 带有组的RecyclerView的Adapter封装
 */
@SuppressLint("NotifyDataSetChanged")
@SuppressWarnings("unused")
public abstract class ExpandableRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Final and changed in place, so the static accessors and diff callbacks always see the same
     * list object.
     */
    public final ArrayList<ExpandableItem> visibleItems = new ArrayList<>();
    public boolean expandable = true;
    public ItemDiffCallback diffCallback = null;

    public ExpandableRecyclerAdapter() {
        refreshItems();
    }

    public static ItemDiffCallback getDiffCallback(ExpandableRecyclerAdapter adapter) {
        return adapter.diffCallback;
    }

    public static boolean isExpandable(ExpandableRecyclerAdapter adapter) {
        return adapter.expandable;
    }

    public static ArrayList getVisibleItems(ExpandableRecyclerAdapter adapter) {
        return adapter.visibleItems;
    }

    public static Object findItemIn(ExpandableRecyclerAdapter adapter, ArrayList items, int index) {
        return adapter.findItem(items, index);
    }

    public static int countVisibleIn(ExpandableRecyclerAdapter adapter, ArrayList items) {
        return adapter.countVisible(items);
    }

    public Object getItem(int position) {
        return findItem(visibleItems, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks group rows and 1 marks children. A position past the end gives null from
        // getItem and therefore type 1.
        return (getItem(position) instanceof ExpandableItem) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return countVisible(visibleItems);
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupIndex);

    public abstract Object getGroupItem(int groupIndex);

    public abstract boolean isGroupExpandable(int groupIndex);

    public abstract Object getChild(int groupIndex, int childIndex);

    @NonNull
    public abstract RecyclerView.ViewHolder createPlainViewHolder(@NonNull ViewGroup parent);

    @NonNull
    public abstract ExpandableViewHolder createExpandableViewHolder(@NonNull ViewGroup parent);

    public abstract void bindPlainItem(@NonNull RecyclerView.ViewHolder holder, Object data);

    public abstract void bindExpandableItem(@NonNull ExpandableViewHolder holder, Object data);


    public ArrayList<ExpandableItem> buildItems() {
        ArrayList<ExpandableItem> newItems = new ArrayList<>();

        for (int i = 0; i < getGroupCount(); i++) {
            // The value of isGroupExpandable becomes the group's initial expanded state, and it is
            // reapplied on every rebuild.
            ExpandableItem groupItem = new ExpandableItem(isGroupExpandable(i), getGroupItem(i));
            newItems.add(groupItem);

            for (int j = 0; j < getChildCount(i); j++){
                groupItem.children.add(getChild(i, j));
            }
        }
        return newItems;
    }

    /**
     * Walks groups while counting flat positions. Example: group A expanded with 2 children, then
     * group B, with index 2. At i=0, tmpIndex becomes 1, which does not match, and A's children
     * raise it to 3. Since 2 <= 2, the method returns A.children.get(2 - 3 + 2), which is the
     * second child. Index 3 returns B, and an index past the end returns null.
     */
    public final Object findItem(ArrayList<ExpandableItem> items, int index) {
        int tmpIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ExpandableItem expandableItem =  items.get(i);
            tmpIndex++; // This item from the list.
            if (tmpIndex - 1 == index) {
                return expandableItem;
            } else if (expandableItem != null && expandableItem.expanded && expandableItem.children != null) {
                tmpIndex += expandableItem.children.size();
                if (index <= tmpIndex - 1) {
                    return expandableItem.children.get(index - tmpIndex + expandableItem.children.size());
                }
            }
        }

        return null;
    }

    /**
     * Uses the same counting rule as findItem, so the two stay consistent: for the example above
     * it returns 4 (A, two children, B).
     */
    public final int countVisible(ArrayList<ExpandableItem> items) {
        int count = 0;

        for (int i = 0; i < items.size(); i++) {
            ExpandableItem expandableItem =  items.get(i);
            count++;
            if (expandableItem != null && expandableItem.expanded && expandableItem.children != null) {
                count += expandableItem.children.size();
            }
        }

        return count;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final ExpandableViewHolder holder = createExpandableViewHolder(parent);
            PositionClickListener clickListener = new PositionClickListener() {
                @Override
                public void onPositionClick(View view, int position) {
                    // The flag is read again at click time, although the listener itself is only
                    // attached if expandable was true when the holder was created.
                    if (isExpandable(ExpandableRecyclerAdapter.this)) {

                        // The holder's live adapter position is used here, not the position stored
                        // in PositionClickListener at bind time.
                        int currentPosition = holder.getAdapterPosition();
                        if (currentPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Object item = getItem(currentPosition);
                        if (item instanceof ExpandableItem) {
                            ((ExpandableItem) item).expanded = !((ExpandableItem) item).expanded;
                            ExpandableRecyclerAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            };

            if (expandable) {
                holder.setClickListener(clickListener);
            }

            return holder;
        }

        return createPlainViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (getItemViewType(position) == 0) {
            ExpandableViewHolder tmpHolder = (ExpandableViewHolder) holder;
            if (tmpHolder.getClickListener() != null) {
                // Keeps the listener's stored position in step with the latest bind.
                tmpHolder.getClickListener().position = position;
            }
            ExpandableItem item = (ExpandableItem) getItem(position);
            if (item != null) {
                // setSelected only records the expanded flag on the holder for subclass binding
                // code to read.
                tmpHolder.setSelected(item.expanded);
                // The subclass receives the group's data object, not the ExpandableItem wrapper;
                // child rows receive the child object itself.
                bindExpandableItem(tmpHolder, item.data);
            }

        } else {
            Object item = getItem(position);
            if (item != null) {
                bindPlainItem(holder, item);
            }
        }
    }

    public void setDiffCallback(ItemDiffCallback diffCallback) {
        this.diffCallback = diffCallback;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void refreshItems() {
        // The new items take their expanded state from isGroupExpandable again, so groups toggled
        // by clicks return to that state after a refresh.
        final ArrayList<ExpandableItem> newItems = buildItems();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                // The old size is the flattened count of visibleItems before it is replaced below.
                return ExpandableRecyclerAdapter.this.getItemCount();
            }

            @Override
            public int getNewListSize() {
                return countVisible(newItems);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Each comparison walks both lists from the start, so the cost grows with list
                // length on every call.
                Object oldItem = findItem(ExpandableRecyclerAdapter.this.visibleItems, oldItemPosition);
                Object newItem = findItem(newItems, newItemPosition);
                Log.verbose("ExpRecyclerViewAdapter","Old: " + oldItemPosition + ", " + oldItem);
                Log.verbose("ExpRecyclerViewAdapter","New: " + newItemPosition + ", " + newItem);

                // Rebuilt group wrappers are new objects, so for group rows the identity test
                // fails and the result comes from ItemDiffCallback or ExpandableItem.equals. Child
                // objects can pass the identity test if the subclass returns the same instances.
                if (oldItem == newItem) {
                    return true;
                } else if (oldItem != null && newItem != null) {
                    if (getDiffCallback(ExpandableRecyclerAdapter.this) != null) {
                        return getDiffCallback(ExpandableRecyclerAdapter.this).areContentsTheSame(oldItem, newItem);
                    } else {
                        return oldItem.equals(newItem);
                    }
                } else {
                    return false;
                }
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = findItem(ExpandableRecyclerAdapter.this.visibleItems, oldItemPosition);
                Object newItem = findItem(newItems, newItemPosition);
                Log.verbose("ExpRecyclerViewAdapter","Old: " + oldItemPosition + ", " + oldItem);
                Log.verbose("ExpRecyclerViewAdapter","New: " + newItemPosition + ", " + newItem);

                if (oldItem == newItem) {
                    return true;
                } else if (oldItem != null && newItem != null) {
                    if (getDiffCallback(ExpandableRecyclerAdapter.this) != null) {
                        return getDiffCallback(ExpandableRecyclerAdapter.this).areItemsTheSame(oldItem, newItem);
                    } else {
                        return oldItem.equals(newItem);
                    }
                } else {
                    return false;
                }
            }
        });

        // visibleItems serves as the old list inside the callback, so it is replaced only after
        // calculateDiff and before the dispatch rebinds rows.
        ExpandableRecyclerAdapter.this.visibleItems.clear();
        ExpandableRecyclerAdapter.this.visibleItems.addAll(newItems);
        result.dispatchUpdatesTo(this);
    }

    public abstract static class PositionClickListener implements View.OnClickListener {
        /**
         * Written by onBindViewHolder and passed to onPositionClick on each click.
         */
        public int position;

        public PositionClickListener() {
        }

        public abstract void onPositionClick(View view, int position);

        @Override
        public void onClick(View v) {
            this.onPositionClick(v, this.position);
        }
    }

    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {
        public PositionClickListener clickListener;
        public final View view;
        public boolean selected;

        public ExpandableViewHolder(View itemView) {
            super(itemView);
            selected = false;

            view = itemView;
        }

        public PositionClickListener getClickListener() {
            return clickListener;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setClickListener(PositionClickListener clickListener) {
            this.clickListener = clickListener;
            // Only the row view gets the listener, wrapped in ThrottledClickListener.
            view.setOnClickListener(new ThrottledClickListener(clickListener));
        }
    }

    public static class ExpandableItem {
        /**
         * Decides whether findItem and countVisible include this group's children among the flat
         * rows.
         */
        public boolean expanded;
        public Object data;
        public List<Object> children;

        public ExpandableItem(boolean expanded, Object data) {
            this.expanded = expanded;
            this.data = data;
            this.children = new ArrayList<>();
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            } else if (object == this) {
                return true;
            } else if (object instanceof ExpandableItem) {
                ExpandableItem otherItem = (ExpandableItem)object;
                // Items match on data alone, ignoring expanded and children, and this is the
                // fallback comparison DiffUtil uses for group rows.
                return otherItem.data.equals(data);
            }
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "[Expanded: " + expanded + ", " + data + "]";
        }

    }

    /**
     * Receives either group ExpandableItem wrappers or child objects, and is only called when both
     * sides are non-null and not identical.
     */
    public interface ItemDiffCallback {
        boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem);

        boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem);
    }

}
