/*
 * Builds and posts app notifications on two channels: a low-importance ongoing channel for the
 * foreground-service notification and a high-importance message channel. createChannels must run
 * first on Android 8 and later, because the foreground paths check for the ongoing channel and
 * skip or retry when it is absent. Every notification goes through buildNotification, which sets
 * the icon, colour, group and tap intent and then overwrites the flags.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import agent.core.AppSettings;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.helpers.NotificationCanceller;

public class NotificationHelper extends NotificationCanceller {

	public static void createChannels(Context context) {
		createChannel(context,
			"NTF_CHANNEL_ONGOING",
			NotificationManager.IMPORTANCE_LOW,
			R.string.notification_channel_ongoing_title,
			R.string.notification_channel_ongoing_desc
		);

		createChannel(context,
			"NTF_CHANNEL_MSG",
			NotificationManager.IMPORTANCE_HIGH,
			R.string.notification_channel_msg_title,
			R.string.notification_channel_msg_desc
		);
	}

	public static void createChannel(Context context, String channelId, int importance, @StringRes int name, @StringRes int description) {
		// Channels exist only from Android 8 (API 26), so on earlier versions this does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		final NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

		if (notificationManager != null) {
			// An existing channel is left untouched, so calling this again changes neither its
			// name nor its settings.
			if (notificationManager.getNotificationChannel(channelId) == null) {
				CharSequence channelName = context.getString(name);
				String channelDescription = context.getString(description);
				NotificationChannel ongoingChannel = new NotificationChannel(channelId, channelName, importance);
				ongoingChannel.setDescription(channelDescription);
				ongoingChannel.enableLights(false);
				ongoingChannel.enableVibration(false);
				ongoingChannel.setShowBadge(false);
				ongoingChannel.setLightColor(Color.RED);
				notificationManager.createNotificationChannel(ongoingChannel);
			}
		}
	}

	public static Notification buildNotification(Context context, String channelId, int flags, String title, String message, Intent pendingIntent) {
		// Every call uses request code 0, so with FLAG_UPDATE_CURRENT a later call replaces the
		// extras of an earlier matching PendingIntent. FLAG_IMMUTABLE keeps receivers from
		// altering it.
		PendingIntent p = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
		mBuilder.setTicker(context.getString(R.string.xdr_title));
		mBuilder.setSmallIcon(R.mipmap.ico_notification);
		mBuilder.setColor(context.getResources().getColor(R.color.notification_icon_bg, null));
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setContentIntent(p);
		mBuilder.setGroup("NTF_GROUP");
		mBuilder.setPriority(4);

		Notification n = mBuilder.build();
		// The assignment replaces whatever flags the builder set rather than adding to them.
		n.flags = flags;

		return n;
	}

	public static Notification buildOngoingNotification(Context context, Intent intent, String title, String message) {
		return buildNotification(
			context,
			"NTF_CHANNEL_ONGOING",
			Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE,
			title,
			message,
			intent
		);
	}

	public static boolean isOngoingChannelReady(Context context, String channelId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return notificationManager != null && notificationManager.getNotificationChannel(channelId) != null;
		}

		// Below Android 8 there are no channels, so readiness is assumed.
		return true;
	}

	public static void startForegroundNotification(Service service, Intent intent, String title, String msg) {
		if (isOngoingChannelReady(service, "NTF_CHANNEL_ONGOING")) {
			// Uses the same id as trySetOngoingNotification, so both paths update one shared
			// notification instead of adding another.
			service.startForeground(
				30000,
				buildOngoingNotification(service, intent, title, msg)
			);
		}
	}

	public static void showNotification(Context context, String channelId, int id, Intent intent, String title, String message) {
		// Nothing is shown unless the license check on AppSettings passes.
		if (!AppSettings.sLicenseManager.isValid()) return;

		Notification notification = buildNotification(
			context,
			channelId,
			Notification.FLAG_AUTO_CANCEL,
			title,
			message,
			intent
		);

		NotificationManager notificationManager = ((NotificationManager) context.
			getApplicationContext().
			getSystemService(Context.NOTIFICATION_SERVICE));

		if (notificationManager != null) {
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers set the ongoing notification one at a time.
	 */
	public static synchronized void trySetOngoingNotification(Service service, Intent intent, String title, String msg) {
		Log.info("NotificationHelper", "trySetOngoingNotification: " + title + ", " + msg);

		try {
			// On Android 8 and later the service is promoted with startForeground when the ongoing
			// channel exists. Otherwise one retry is queued after 1000 ms on a Handler bound to
			// the calling thread's looper; on a thread without a looper that constructor throws,
			// and the catch below swallows the exception.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (service != null) {
					if (isOngoingChannelReady(service, "NTF_CHANNEL_ONGOING")) {
						service.startForeground(
							30000,
							buildOngoingNotification(service, intent, title, msg)
						);
					} else {
						// retry later; shown only if the channel is ready by then
						new Handler().postDelayed(
							() -> startForegroundNotification(service, intent, title, msg),
							1000
						);
					}
				}
			} else {
				// Before Android 8 the notification is only posted with notify under the same id,
				// without making the service foreground.
				NotificationManager notificationManager = ((NotificationManager) service
					.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE));

				if (notificationManager != null) {
					notificationManager.notify(
						30000,
						buildOngoingNotification(service, intent, title, msg)
					);
				}
			}
		} catch (Exception e) {
			// Failures are printed and swallowed rather than passed to the caller.
			e.printStackTrace();
		}
	}
}
