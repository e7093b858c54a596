/*
 * Looks up ids in the system framework resources only, not in app resources. When an id is not
 * found, the name falls back to its hex form (255 gives "ff") and the value to "@ff". Any other
 * exception gives null. Values follow references, and a resolved value with no string, such as an
 * integer, also gives null.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.res.Resources;
import android.util.TypedValue;

public class ResourceParser {
    private static final String TAG = "ResourceParser";
    private static Resources systemRes = Resources.getSystem();

    public static String getResourceName(int resourceId) {
        String name = null;
        try {
            name = systemRes.getResourceName(resourceId);
        } catch (Resources.NotFoundException e) {
            name = String.format("%x", resourceId);
        } catch (Exception e) {
        }
        return name;
    }

    public static String getResourceValue(int resourceId) {
        String retval = null;
        TypedValue value = new TypedValue();
        try {
            systemRes.getValue(resourceId, value, true);
            CharSequence s = value.string;
            if (s != null) {
                retval = s.toString();
            }
        } catch (Resources.NotFoundException e) {
            retval = String.format("@%x", resourceId);
        } catch (Exception e) {
        }
        return retval;
    }

}
