/*
 * A notification listener whose callbacks do nothing. isListenerEnabled reads the secure setting
 * "enabled_notification_listeners" to tell whether the user has granted listener access to this
 * app.
 */
package com.pelsavio.entsecurity.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class NotificationMonitor extends NotificationListenerService
{
  
  @Override
  public void onNotificationPosted(StatusBarNotification sbn)
  {
  }
  
  @Override
  public void onNotificationRemoved(StatusBarNotification sbn)
  {
    
  }
  
  public static boolean isListenerEnabled(Context context)
  {
    String pkgName = context.getPackageName();
    final String flat = Settings.Secure.getString(context.getContentResolver(),
        "enabled_notification_listeners");
    if (!TextUtils.isEmpty(flat)) {
      // The setting holds colon-separated flattened component names. Entries that fail to parse
      // are skipped. Any component of this package counts, not only this class. A null or empty
      // setting gives false.
      final String[] names = flat.split(":");
      for (int i = 0; i < names.length; i++) {
        final ComponentName cn = ComponentName.unflattenFromString(names[i]);
        if (cn != null) {
          if (TextUtils.equals(pkgName, cn.getPackageName())) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
