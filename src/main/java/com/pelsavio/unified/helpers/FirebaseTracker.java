/*
 * Sends analytics events to Firebase Analytics through one lazily created shared tracker.
 * getInstance builds that tracker from the context given to initContext, or falls back to
 * GlobalState's context, and turns collection on when it is created. Action-based calls pass
 * through logActionValue, logValueEvent and logEventWithProduct. That last step adds a "product"
 * entry from PreferenceStore, then calls logEvent and then the onEventLogged hook. Enum constant
 * names are used as the event names and user-property keys.
 */
package com.pelsavio.unified.helpers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.zenderen.GlobalState;

public class FirebaseTracker {
    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built tracker
     * to other threads.
     */
    public static volatile FirebaseTracker instance = null;
    /**
     * Read only when the tracker is first created, so initContext must run before the first
     * getInstance call to have any effect.
     */
    public static Context appContext;

    public final FirebaseAnalytics analytics;

    public FirebaseTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static FirebaseTracker getInstance() {
        if (instance == null) {
            synchronized (FirebaseTracker.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating a tracker.
                if (instance == null) {
                    if (appContext == null) {
                        appContext = GlobalState.getContext();
                    }
                    // The instance is assigned before setCollectionEnabled runs. That call goes
                    // back through getInstance, which now returns at once instead of recursing.
                    instance = new FirebaseTracker(appContext);
                    setCollectionEnabled(true);
                }
            }
        }
        return instance;
    }

    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setCollectionEnabled(boolean enabled) {
        getInstance().analytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * The value is turned into text with string concatenation, so null is stored as the text
     * "null" and numbers become their decimal text.
     */
    public static void setUserProperty(PROPERTY key, Object value) {
        getInstance().analytics.setUserProperty(key.name(), "" + value);
    }

    public static void logEvent(final @NonNull @Size(min = 1L, max = 40L) String event, @Nullable final Bundle bundle) {
        getInstance().analytics.logEvent(event, bundle);
    }

    public static void logAction(final Action action) {
        logActionValue(action, null);
    }

    public static void logActionValue(final Action action, @Nullable final Object value) {
        logValueEvent(action.name(), value);
    }

    public static void logActionWithBundle(final Action action, final Bundle bundle) {
        logEventWithProduct(action.name(), bundle);
    }

    /**
     * An empty or null event name logs nothing. Otherwise the value goes under the key "value",
     * typed by its class, and any unlisted type is stored as its string form. For example, Integer
     * 5 gives putInt("value", 5), and a null value still logs the event with only "product".
     */
    public static void logValueEvent(@NonNull String event, @Nullable Object value) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        final Bundle bundle = new Bundle();
        if (value != null) {
            if (value instanceof Long) {
                bundle.putLong("value", (Long) value);
            } else if (value instanceof Integer) {
                bundle.putInt("value", (Integer) value);
            } else if (value instanceof Float) {
                bundle.putFloat("value", (Float) value);
            } else if (value instanceof Double) {
                bundle.putDouble("value", (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean("value", (Boolean) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle("value", (Bundle) value);
            } else {
                bundle.putString("value", "" + value);
            }
        }
        logEventWithProduct(event, bundle);
    }

    /**
     * The bundle must not be null, because "product" is written into it. A bundle passed in
     * through logActionWithBundle is changed in place.
     */
    public static void logEventWithProduct(String event, Bundle bundle) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        bundle.putString("product", PreferenceStore.getProductCode().name());
        FirebaseTracker.logEvent(event, bundle);
        FirebaseTracker.onEventLogged(event, bundle);
    }

    /**
     * Empty hook, called after every event that goes through logEventWithProduct.
     */
    public static void onEventLogged(String event, Bundle bundle) {
    }

    /**
     * Each name is sent unchanged as the Firebase event name, so renaming a constant changes what
     * is reported.
     */
    public enum Action {
        EV_Login_QR_Code_Click,
        EV_Next_Click,
        EV_InstallRefer,
        EV_Enroll_Method,
        EV_Uninstall_Click,
        EV_Unenroll,

        EV_UninstallOldWF_Popup,
        EV_UninstallOldWF_Click,

        // input email
        EV_Enter_Email_Popup,
        EV_Enter_Email_Completed,

        EV_Permissions_Completed,

        EV_Scan_Click,
        EV_Scan_Result,

        EV_ScanHistory_Click,
        EV_ChangePwd_Click,
        EV_SptApps_Click,
        EV_CollectLogs_Click,
        EV_StpCltLogs_Click,
        EV_Help_Click,

        EV_RltScan_Click,
        EV_Wtp_Click,
        EV_PwdSec_Click,
        EV_LDP_Click;

        public static Action[] allValues() {
            return new Action[]{
                    EV_Login_QR_Code_Click,
                    EV_Next_Click,
                    EV_InstallRefer,
                    EV_Enroll_Method,
                    EV_Uninstall_Click,
                    EV_Unenroll,
                    EV_UninstallOldWF_Popup,
                    EV_UninstallOldWF_Click,
                    EV_Enter_Email_Popup,
                    EV_Enter_Email_Completed,
                    EV_Permissions_Completed,
                    EV_Scan_Click,
                    EV_Scan_Result,
                    EV_ScanHistory_Click,
                    EV_ChangePwd_Click,
                    EV_SptApps_Click,
                    EV_CollectLogs_Click,
                    EV_StpCltLogs_Click,
                    EV_Help_Click,
                    EV_RltScan_Click,
                    EV_Wtp_Click,
                    EV_PwdSec_Click,
                    EV_LDP_Click
            };
        }
    }

    public enum EnrollMethod {
        QR,
        MDM,
        Referrer,
        DeepLink,
        Input;

        public static EnrollMethod[] allValues() {
            return new EnrollMethod[]{
                    QR,
                    MDM,
                    Referrer,
                    DeepLink,
                    Input
            };
        }
    }

    /**
     * The names are used as Firebase user-property keys by setUserProperty.
     */
    public enum PROPERTY {
        UP_WhiteList_Count,
        UP_BlackList_Count,
        UP_TrustedApps_Count,
        UP_SdScan_Enabled,
        UP_SdScan_Type,
        UP_Enrollment;

        public static PROPERTY[] allValues() {
            return new PROPERTY[]{
                    UP_WhiteList_Count,
                    UP_BlackList_Count,
                    UP_TrustedApps_Count,
                    UP_SdScan_Enabled,
                    UP_SdScan_Type,
                    UP_Enrollment
            };
        }
    }
}
