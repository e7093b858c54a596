package app.helper;

import java.util.List;

import entity.BwListEntry;

public class BwListUtils {
    /**
     * True when an entry of the list has this URL, ignoring case; a null list holds nothing.
     */
    public static boolean containsIgnoreCase(List<BwListEntry> list, String url) {
        if (list == null || url == null) {
            return false;
        }
        for (BwListEntry entry : list) {
            if (url.equalsIgnoreCase(entry.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
