package profile;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Reads a configuration profile (an XML property list, possibly inside a signed envelope) into a
 * Bundle and keeps its text by PayloadIdentifier for app.manager.ProfileManager.installProfileById.
 * Imported also as profile.ProfileHelper and profile.ProfileManager.
 */
public class ProfileParser {
    private static final String TAG = "ProfileParser";
    private static volatile ProfileParser INSTANCE;

    private final Hashtable<String, String> profiles = new Hashtable<>();
    private Bundle profile;
    private String profileId;

    public static ProfileParser getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ProfileParser.class) {
                if (INSTANCE == null)
                    INSTANCE = new ProfileParser();
            }
        }
        return INSTANCE;
    }

    public static ProfileParser get(Context context) {
        return getInstance(context);
    }

    /** A signed profile carries the plist as its content: the text from "<?xml" to "</plist>". */
    private static String extractPlist(String text) {
        int start = text.indexOf("<?xml");
        if (start < 0)
            start = text.indexOf("<plist");
        int end = text.lastIndexOf("</plist>");
        if (start < 0 || end < start)
            return null;
        return text.substring(start, end + "</plist>".length());
    }

    public synchronized boolean parseProfile(String text, boolean wipeable) {
        profile = null;
        profileId = null;
        String plist = text == null ? null : extractPlist(text);
        if (plist == null)
            return false;
        try {
            Bundle root = BundleSerializer.fromXml(Bundle.class, plist);
            if (root == null || root.getString("PayloadIdentifier") == null || root.getBundle("PayloadContent") == null)
                return false;
            profile = root;
            profileId = root.getString("PayloadIdentifier");
            profiles.put(profileId, plist);
            return true;
        } catch (Exception e) {
            Log.warn(TAG, "parseProfile/e: " + e.getMessage());
            return false;
        }
    }

    public boolean parse(byte[] payload, boolean wipeable) {
        return parseProfile(new String(payload, StandardCharsets.UTF_8), wipeable);
    }

    public boolean load(String text, boolean wipeable) {
        return parseProfile(text, wipeable);
    }

    public synchronized Bundle buildProfileBundle(boolean wipeable) {
        Bundle data = new Bundle();
        data.putBoolean("Wipeable", wipeable);
        data.putBundle("Profile", profile);
        return data;
    }

    public synchronized String getProfileId() {
        return profileId;
    }

    /** The profile text parsed last under this identifier, or null. */
    public String getProfileText(String id) {
        return id == null ? null : profiles.get(id);
    }

    public synchronized void clear() {
        profiles.clear();
        profile = null;
        profileId = null;
    }
}
