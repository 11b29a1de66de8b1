/*
 * Posts push notifications that open the splash screen, creating the channel on demand, and
 * answers queries about whether notifications or a given channel are enabled. Each query fetches
 * the system NotificationManager afresh and falls back to a fixed answer when it is unavailable.
 */
package org.quavilia.taxi42.mobile.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.quavilia.taxi42.mobile.driver.ui.SplashActivity;

public class NotificationsManager {
	public static final String NOTIFICATION_CHANNEL_ID = "T42-channel-push";
	private Driver42a application;

	public NotificationsManager (Driver42a application) {
		this.application = application;
	}

	public void ensureChannel(String channel) {
		NotificationChannel notificationChannel = new NotificationChannel(channel,"Push", NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.setDescription("Канал для push-уведомлений");
		// The channel itself is silent; audible feedback comes from the application's
		// SoundNotificator after posting.
		notificationChannel.setSound(null, null);
		NotificationManager mNotificationManager =
				application.getSystemService(NotificationManager.class);
		// Runs before every notification; creating a channel whose id already exists does not
		// reset settings the user changed on it.
		mNotificationManager.createNotificationChannel(notificationChannel);
	}

	public void showNotification (String channelId, Context context, String title, String text) {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr==null) return;
		// Random id from 0 to 100000, used both as the notification id and as the PendingIntent
		// request code so each notification keeps its own intent.
		int id = (int) Math.round(Math.random()*100000D);
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		// The id reaches SplashActivity under the "nid" extra.
		notificationIntent.putExtra("nid", id);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);
		ensureChannel(channelId);
		// Big-text style shows the whole text when expanded, and auto-cancel dismisses the
		// notification on tap.
		NotificationCompat.Builder n =
				new NotificationCompat.Builder(context, channelId)
						.setSmallIcon(R.drawable.notify)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
						.setAutoCancel(true)
						.setContentText(text);
		n.setContentIntent(contentIntent);
		mNotifyMgr.notify(id, n.build());
		// Plays the push sound and a one-second vibration through the application's shared
		// SoundNotificator.
		application.getSoundNotificator().playPushNotification();
	}

	public boolean areNotificationsEnabled() {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no manager available, notifications are assumed enabled.
		if (mNotifyMgr == null)
			return true;
		return mNotifyMgr.areNotificationsEnabled();
	}

	public boolean isNotificationChannelBlocked(String channelId) {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr == null)
			return false;
		NotificationChannel notificationChannel = mNotifyMgr.getNotificationChannel(channelId);
		if (notificationChannel == null)
			return false;
		// Only a channel whose importance is set to none counts as blocked; a missing channel is
		// reported as not blocked.
		return notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE;
	}

	public boolean notificationChannelExists(String channelId) {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Falls back to true, so a missing manager is never reported as a missing channel.
		if (mNotifyMgr == null)
			return true;
		NotificationChannel notificationChannel = mNotifyMgr.getNotificationChannel(channelId);
		return notificationChannel != null;
	}

	public String getNotificationChannelDescription(String channelId) {
		NotificationManager mNotifyMgr = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr == null)
			return null;
		NotificationChannel notificationChannel = mNotifyMgr.getNotificationChannel(channelId);
		if (notificationChannel == null)
			return null;
		return notificationChannel.getDescription();
	}

}
