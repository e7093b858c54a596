package com.pelsavio.entsecurity.saas.ztsa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.StringHelper;

import app.about.DeviceUtils;
import app.core.AppPrefs;
import app.zenderen.AndroidUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZtsaHelper {
    public static final int[] blockTypeNameIds =
            new int[] {
                R.string.ztnp_block_type_name_0,
                R.string.ztnp_block_type_name_1,
                R.string.ztnp_block_type_name_2,
                R.string.ztnp_block_type_name_3,
                R.string.ztnp_block_type_name_4
            };

    public static String getBlockTypeName(int blockType) {
        // Codes are reduced modulo 1000, so 2003 and 3 map to the same name. Negative or
        // out-of-range values fall back to entry 0.
        int type = blockType % 1000;
        if (type < 0 || type >= blockTypeNameIds.length) {
            type = 0;
        }
        return app.about.AppInfo.appContext.getString(blockTypeNameIds[type]);
    }

    public static void reloadAppData() {
        DeviceUtils.logRunningProcesses();
    }

    public static boolean isSwgEnabled() {
        // SWG counts as enabled only when the server marked it available and the app is in ZTSA
        // mode; ZTNA follows the same rule.
        return ZtsaPreferences.isSwgAvailable() &&
                SaaSConst.isZtsaMode();
    }

    public static boolean hasSwgToken() {
        return StringHelper.isNotEmpty(ZtsaPreferences.getSwgToken());
    }

    public static boolean isZtnaEnabled() {
        return ZtsaPreferences.isZtnaAvailable() &&
                SaaSConst.isZtsaMode();
    }

    public static boolean hasZtnpToken() {
        return StringHelper.isNotEmpty(ZtsaPreferences.getZtnpToken());
    }

    /**
     * Auto-connect is refused while connecting or stopping, so a second start is not issued
     * mid-transition.
     */
    public static boolean canAutoConnectSwg() {
        return ZtsaHelper.isSwgEnabled()
                && !ZtsaPreferences.isSwgConnected()
                && !ZtsaPreferences.isSwgTransitioning();
    }

    public static void applyDefaultSettings() {
        // Only the "ztsa" flavor forces defaults; it always overwrites both server URLs and sets
        // the mode to Enabled on every call.
        if (AppPrefs.getBuildFlavor().equalsIgnoreCase("ztsa")) {
            AppPrefs.setBuildFlavor(AppPrefs.getBuildFlavor());

            if (!ZtsaPreferences.isZtnaAvailable()) {
                ZtsaPreferences.setZtnaAvailable(true);
            }

            if (!ZtsaPreferences.isSwgAvailable()) {
                ZtsaPreferences.setSwgAvailable(true);
            }
            ZtsaPreferences.setZtnpFqdnServer("https://agent-us-rel.ztna.example");

            ZtsaPreferences.setSwgFqdnServer("https://agent.us.ztsa-iag.example");

            ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Enabled);
        }

        Log.info("ZtsaUtil",
                "saved BuildFlavor: " + AppPrefs.getBuildFlavor() + ", " + "current Flavor: "
                        + "pro");
    }

    public static int getAppCount() {
        String resources = ZtsaPreferences.getZtnpResources();
        if (!TextUtils.isEmpty(resources)) {
            try {
                JSONObject jObject = new JSONObject(resources);
                JSONArray jArray = jObject.optJSONArray("apps");
                if (jArray != null && jArray.length() > 0) {
                    return jArray.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static class AppNameComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return Collator.getInstance().compare(lhs.name, rhs.name);
        }
    }

    public static boolean isIpAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        // Any "::", or two or more colons, is treated as IPv6 without further validation.
        if (ip.contains("::")) { // ipv6
            return true;
        }

        int pos = ip.indexOf(":");
        if (pos > 0 && ip.indexOf(":", pos + 1) >= 0) { // ipv6
            return true;
        }

        int cnt = 0;
        String[] segments = ip.split("\\.");
        if (segments != null && segments.length > 0) {
            for (String segment : segments) {
                cnt += AndroidUtils.safeParseLong(segment);
            }
        }
        // cnt is an int, so a very large segment value can wrap when the long is added in.
        return cnt > 0;
    }

    public static class AppInfo {
        public String packageName;
        public String name;
        public String description;
        public Drawable icon;

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o instanceof AppInfo) {
                // Equality depends only on packageName, and two null names are equal. hashCode is
                // not overridden, so hash-based collections will not treat equal entries as
                // duplicates.
                String other = ((AppInfo) o).packageName;
                return packageName == other
                        || (packageName != null && other != null && packageName.equals(other));
            }
            return false;
        }

        @Override
        public @NonNull String toString() {
            return packageName + ", name: " + name;
        }
    }

    public static void loadAppList(Context context, List<AppInfo> list, boolean loadIcon) {
        String resources = ZtsaPreferences.getZtnpResources();
        if (!TextUtils.isEmpty(resources)) {
            try {
                JSONObject jObject = new JSONObject(resources);
                JSONArray jArray = jObject.optJSONArray("apps");
                if (jArray != null && jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jApp = jArray.optJSONObject(i);
                        if (jApp != null) {
                            AppInfo app = new AppInfo();
                            // A missing id becomes "", so all such entries compare equal to one
                            // another.
                            app.packageName = jApp.optString("id", "");
                            app.name = jApp.optString("name", "Unknown");
                            app.description = jApp.optString("description", "");

                            if (loadIcon) {
                                // A bad icon is skipped on its own, so the app is still listed
                                // without an icon.
                                try {
                                    String base64 = jApp.optString("icon_base64");
                                    if (!TextUtils.isEmpty(base64)) {
                                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                                        if (bytes != null && bytes.length > 0) {
                                            Bitmap bitmap =
                                                    BitmapFactory.decodeByteArray(bytes, 0,
                                                            bytes.length);
                                            app.icon = new BitmapDrawable(
                                                    context.getResources(), bitmap);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            list.add(app);
                        }
                    }

                    // Sorting uses the default-locale Collator on display names, and it happens
                    // only after all entries are added.
                    list.sort(new AppNameComparator());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
