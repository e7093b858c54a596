package app.item;

import android.content.Context;

/**
 * A mixed item is basically an pair of a resource-id or string and binary value.
 *
 * The resource-id can be resolved into a string eventually.
 *
 */
public class Item
{
    // Visible text to be displayed
    public String title;
    public String summary;

    public boolean visible;
    public boolean enabled;

    public int level;

    /**
     * The id is stored as level, which is also the only field equals compares.
     */
    public Item(int id, String title, String summary, boolean visible, boolean enabled) {
        level = id;

        this.title = title;
        this.summary = summary;

        this.visible = visible;
        this.enabled = enabled;
    }

    /**
     * Equality uses level alone, so two items with different titles but the same id are equal;
     * hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Item) return level == ((Item) obj).level;
        return false;
    }

    public Item(Context context, int id, int titRes, int sumRed, boolean visible, boolean enabled) {
        level = id;

        this.visible = visible;
        this.enabled = enabled;

        // A resource id of zero or less leaves title or summary null instead of being resolved.
        if (titRes > 0) this.title = context.getResources().getString(titRes);
        if (sumRed > 0) this.summary = context.getResources().getString(sumRed);
    }
}
