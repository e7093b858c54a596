package listeners;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the device-admin callbacks that XdrDeviceAdminReceiver forwards.
 */
public interface DeviceAdminListener {
    CharSequence onDisableRequested(Context context, Intent intent);

    void onDisabled(Context context, Intent intent);

    void onEnabled(Context context, Intent intent);

    void onPasswordExpiring(Context context, Intent intent);
}
