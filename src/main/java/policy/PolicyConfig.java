package policy;

import android.content.Context;

import java.util.Collection;

/** The SaaS product's own policy callbacks (secure access, VPN app filter, telemetry), beside model.PolicyConfig. */
public interface PolicyConfig {
    void logError(String tag, String message, int code, String extra, boolean b);

    void logDetection(String tag, String name, String detail, boolean b, boolean b2);

    void dumpDiagnostics(Context context, String filename);

    boolean isAccessibilityGranted();

    boolean isDnsBlocked();

    boolean isAppFilterEnabled();

    boolean isIpListEnabled();

    boolean isTunnelConnected();

    boolean isTrafficBlocked();

    boolean isTunnelReady();

    boolean isSwgReady();

    boolean isSupported();

    boolean isNotRestricted();

    boolean isLoggingEnabled();

    boolean isUpdatePending();

    boolean isVpnEnabled();

    boolean isPolicyActive();

    boolean isAutoReconnect();

    boolean isSecureBrowsingEnabled();

    boolean isSaaSReady();

    boolean isDisallowModeOff();

    boolean isSaaSConfigured();

    void logEvent(String tag, String eventName, boolean b);

    boolean isSyncEnabled();

    boolean isProxyDisabled();

    void onVpnStarting(String reason);

    void onSessionChange(String tag);

    boolean hasCreditOrTrial();

    void postLaunchMainActivity(Context context);

    String getClientId(Context context);

    Collection<String> filterApps(Context context, Collection<String> originals, String[] options);

    void recordTraffic(String host, String appname, int trimmedLength, int len, boolean yes, int blockCount, long time);

    void recordPermission(String action, boolean b);

    void recordState(String action, String message);

    String describeState();

}
