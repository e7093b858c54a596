/*
 * Static helpers for an Android app: they scale icon drawables to a size given in dp, convert
 * between dp, px and sp using the display metrics, start system settings screens, register
 * receivers and send broadcasts through LocalBroadcastManager, and parse or close things without
 * throwing. The methods share no state. The drawable helpers call each other: scaleDrawable picks
 * a path by drawable type, scaleAdaptiveIcon scales each bitmap layer, and scaleBitmapDrawable
 * does the pixel work after converting the target size with dpToPx.
 */
package app.zenderen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsavio.android.base.util.Log;

import java.io.Closeable;

public class AndroidUtils {

    public static AdaptiveIconDrawable scaleAdaptiveIcon(Context context, AdaptiveIconDrawable sourceIcon, int dstSize)
    {
        // A null argument or a zero size gives null, not the source icon.
        if (sourceIcon == null || context == null || dstSize == 0) {
            return null;
        }

        // Below Android 8.0 the icon is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Drawable back = sourceIcon.getBackground();
            Drawable front = sourceIcon.getForeground();
            // Only bitmap layers are shrunk; any other layer type is put into the new icon as it
            // is.
            if (back instanceof  BitmapDrawable) {
                back = scaleBitmapDrawable(context, (BitmapDrawable)back, dstSize);
            }

            if (front instanceof BitmapDrawable) {
                front = scaleBitmapDrawable(context, (BitmapDrawable)front, dstSize);
            }

            return new AdaptiveIconDrawable(back, front);
        }

        return sourceIcon;
    }

    /***
     * 按照目标尺寸，将其缩放下来
     *
     */
    public static BitmapDrawable scaleBitmapDrawable(Context context, BitmapDrawable bitmapDrawable, int dstSize)
    {
        if (bitmapDrawable == null || context == null || dstSize == 0) {
            return null;
        }

        // dstSize is taken as dp and turned into pixels, so the result depends on screen density.
        int defaultDrawableSize = dpToPx(context, dstSize);
        Bitmap bmp = bitmapDrawable.getBitmap();
        if (bmp == null) {
            return bitmapDrawable;
        }

        // The smaller ratio keeps the aspect ratio and fits both sides. For example, 48 dp at
        // density 2 gives 96 px; a 192x144 bitmap gives min(0.5, 0.667) = 0.5 and becomes 96x72.
        float scale = Math.min(defaultDrawableSize * 1.0f / bmp.getWidth(),
                defaultDrawableSize * 1.0f / bmp.getHeight()
                );

        // The method only shrinks: a bitmap that already fits is returned as the same object,
        // never enlarged.
        if (scale >= 1.0f) return bitmapDrawable;

        bmp = Bitmap.createScaledBitmap(bmp,
                (int)(bmp.getWidth() * scale),
                (int)(bmp.getHeight() * scale),
                true);
        bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
        return bitmapDrawable;
    }

    /**
     * 缩小图片尺寸到指定尺寸
     */
    public static Drawable scaleDrawable(Context context, Drawable source, int dstSize)
    {
        if (source == null || context == null || dstSize == 0) {
            return null;
        }

        // Bitmap drawables are checked first. Adaptive icons are handled only on Android 8.0 and
        // above, and any other drawable is returned as it is.
        if (source instanceof  BitmapDrawable) {
            // 普通位图图标
            return AndroidUtils.scaleBitmapDrawable(context, (BitmapDrawable)source, dstSize);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 及以上的自适应图标
                 if (source instanceof AdaptiveIconDrawable) {
                    return AndroidUtils.scaleAdaptiveIcon(context, (AdaptiveIconDrawable)source, dstSize);
                 }
            }
        }
        return  source;
    }

    public static int dpToPx(Context context, float dip)
    {
        // Zero returns early, before the context is used, so a null context is only accepted for
        // zero.
        if(dip == 0) {
            return 0;
        } else {
            float r = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel; 10
            // dp at density 1.5 gives 15.5, which becomes 15.
            return (int)(dip * r + 0.5F);
        }
    }

    public static String getAppDataDir(Context context) {
        if (context == null) {
            return null;
        }
        String dataDir = null;
        try {
            // The package manager's data directory is used first. If that lookup throws, the
            // parent of the files directory is used instead.
            dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (Exception e) {
            dataDir = context.getFilesDir().getParent();
        }
        // A trailing slash is added so callers can append file names directly.
        if (dataDir != null && !dataDir.endsWith("/")) {
            dataDir += "/";
        }
        return dataDir;
    }

    public static void startSettingWithPackage(Context context, String settingsAction, boolean createTask) {
        try {
            Intent intent = new Intent(settingsAction);
            // A new task is forced when asked for, and also whenever the context is not an
            // Activity, because such a context needs it to start an activity.
            if (createTask || !(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The data URI names this app's own package, so the settings screen opens for this
            // app. Failures are only logged, and the caller gets no result.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.debug("go to setting exception: " + settingsAction);
            e.printStackTrace();
        }
    }

    public static boolean openDevelopmentSettings(Context context, boolean createTask) {
        return startSettingsAction(context, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, createTask);
    }

    public static boolean openSetNewPasswordSettings(Context context, boolean createTask) {
        return startSettingsAction(context, "android.app.action.SET_NEW_PASSWORD", createTask);
    }

    /**
     * Unlike startSettingWithPackage, no package URI is set, and the result tells whether
     * startActivity threw.
     */
    public static boolean startSettingsAction(Context context, String action, boolean createTask) {
        try {
            Intent intent = new Intent(action);
            if (createTask || !(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.debug("go to setting exception: " + action);
            e.printStackTrace();
            return false;
        }
    }

    public static String formatAddress(long l) {
        // The low byte is printed first. For example, 0x0100007F has byte 0 = 127, byte 1 = 0,
        // byte 2 = 0 and byte 3 = 1, and formats as 127.0.0.1.
        int[] netAddress = {(int) (l >> 24 & 0xff), (int) (l >> 16 & 0xff), (int) (l >> 8 & 0xff), (int) (l & 0xff)};
        return Integer.toString(netAddress[3]) + "."
        + Integer.toString(netAddress[2]) + "." +
                Integer.toString(netAddress[1]) +"."+
                Integer.toString(netAddress[0]);
    }

    public static float pxToDp(Context context, int px)
    {
        if(px == 0) {
            return 0.0F;
        } else {
            float r = context.getResources().getDisplayMetrics().density;
            // There is no rounding here: 3 px at density 2 gives 1.5 dp.
            return px/r;
        }

    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null context or receiver is ignored without a log entry; the filter is passed on
        // unchecked.
        if (context == null || receiver == null) {
            return;
        }
        Log.debug("registerLocalBroadcastReceiver: " + receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
            try {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // The log line is written only after sendBroadcast returns without throwing.
                Log.debug("sendLocalBroadcast: " + intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void sleep(int millis) {
        try {
            // An interruption or any other exception is swallowed, so the call can return before
            // the full delay.
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * Converts a size in scaled pixels to physical pixels, rounded to the nearest integer.
     *
     * @param context The application/activity context.
     * @param sp The size in scaled pixels.
     *
     * @return The size in physical pixels.
     */
    public static int dpToSp(Context context, float sp)
    {
        if(sp == 0) {
            return 0;
        } else {
            // The size is scaled by scaledDensity, which includes the user's font scale, and
            // rounded the same way as dpToPx.
            float r = context.getResources().getDisplayMetrics().scaledDensity;
            return (int)(sp * r + 0.5F);
        }
    }

    public static float safeParseFloat(String numStr) {
        // Null or unparsable input gives 0, so a result of 0 does not show whether parsing
        // succeeded.
        float r = 0.f;
        try {
            r = Float.parseFloat(numStr);
        } catch (Exception e) {}
        return r;
    }

    public static int safeParseInt(String numStr) {
        int r = 0;
        try {
            r = Integer.parseInt(numStr);
        } catch (Exception e) {}
        return r;
    }

    public static long safeParseLong(String numStr) {
        long r = 0;
        try {
            r = Long.parseLong(numStr);
        } catch (Exception e) {}
        return r;
    }

    /**
     * 安全关闭
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure while closing is printed and not rethrown.
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            Log.debug("unregisterLocalBroadcastReceiver: " + receiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
