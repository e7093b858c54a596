/*
 * ViewHolder that keeps its inflated row view, a position and a cache of child views keyed by id,
 * plus chainable setters that fetch a child with getView and set one property on it. create either
 * inflates a new row or, when given a convertView, reuses the holder that the constructor stored
 * in that view's tag. Most setters cast the found view to the widget type they need, so a wrong id
 * or widget type fails at run time with a cast or null error.
 */
package app.click;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("unused")
public class CommonViewHolder extends RecyclerView.ViewHolder {
    public Context context;
    public View itemView;
    public int position;
    public int layoutResId;

    /**
     * Cache filled lazily by getView, keyed by view id.
     */
    public SparseArray<View> views;

    public CommonViewHolder(Context context, View itemView, ViewGroup parent, int position) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        this.position = position;
        this.views = new SparseArray<>();
        // Storing the holder as the view's tag is what lets create recover it from a convertView.
        this.itemView.setTag(this);
    }

    public static CommonViewHolder create(Context context, View convertView, ViewGroup parent, int layoutResId, int position) {
        if (convertView == null) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            CommonViewHolder holder = new CommonViewHolder(context, itemView, parent, position);
            // layoutResId is only set on this inflate path; a holder recovered from a convertView
            // keeps whatever value it already had.
            holder.layoutResId = layoutResId;
            return holder;
        }

        // The convertView must have been built by this class, or the tag is not a CommonViewHolder
        // and the cast fails.
        CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public View getItemView() {
        return itemView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // A missing id stores null in the cache, so the lookup is repeated on each call and
        // callers receive null.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public CommonViewHolder setTextRes(int viewId, int resId) {
        TextView view = (TextView) getView(viewId);
        view.setText(resId);
        return this;
    }

    public CommonViewHolder setText(int viewId, CharSequence text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        return this;
    }

    public CommonViewHolder setTextColor(int viewId, int color) {
        TextView view = (TextView) getView(viewId);
        view.setTextColor(color);
        return this;
    }

    public CommonViewHolder setBackgroundRes(int viewId, int resId) {
        View view = getView(viewId);
        view.setBackgroundResource(resId);
        return this;
    }

    public CommonViewHolder setOnCheckedChangeListener(int viewId, CompoundButton.OnCheckedChangeListener listener) {
        View view = getView(viewId);
        // An explicit check replaces the bare cast so that the error message names the offending
        // id.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setOnCheckedChangeListener(listener);
        } else {
            throw new RuntimeException("View id: " + viewId + " should be a CompoundButton");
        }
        return this;
    }

    public CommonViewHolder setChecked(int viewId, boolean checked) {
        Checkable view = (Checkable) getView(viewId);
        view.setChecked(checked);
        return this;
    }

    public CommonViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        // Each call wraps the listener in a new ThrottledClickListener before attaching it.
        view.setOnClickListener(new ThrottledClickListener(listener));
        return this;
    }

    public CommonViewHolder setImageDrawable(int viewId, Drawable drawable) {
        ImageView view = (ImageView) getView(viewId);
        view.setImageDrawable(drawable);
        return this;
    }

    public CommonViewHolder setImageRes(int viewId, int resId) {
        ImageView view = (ImageView) getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public CommonViewHolder setVisibility(int viewId, int visibility) {
        View view = getView(viewId);
        view.setVisibility(visibility);
        return this;
    }
    public CommonViewHolder setEnabled(int viewId, boolean enabled) {
        View view = getView(viewId);
        view.setEnabled(enabled);
        return this;
    }
}
