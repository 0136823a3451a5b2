/*
 * createNotificationBuilder makes sure the channel exists, wraps a MainActivity launch in a
 * PendingIntent and returns a builder that is not yet built. The caller can change the builder
 * before passing it to sendNotification, which builds it and posts it under the caller's id.
 * Posting with an id that is already shown replaces that notification.
 */
package com.quararix.poker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.drarebex.mobile.R;

/**
 * Builds and posts the app's local system notifications on its own channel. Tapping one brings
 * MainActivity to the front.
 */
public class NotificationFactory {
	/**
	 * Used both for the channel created here and for every builder; NotificationTest looks the
	 * channel up by this id.
	 */
	public static final String CHANNEL_ID = "poker_notifications";
	
	protected Context m_context;
	
	public NotificationFactory(Context context) {
		m_context = context;
	}
	
	public NotificationCompat.Builder createNotificationBuilder(String message) {
		// A no-op before Android O, and when the channel already exists.
		NotificationManagerCompat.from(m_context).createNotificationChannel(
				new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
						.setName(m_context.getString(R.string.notification_channel_name))
						.build());
		
		// SINGLE_TOP together with CLEAR_TOP reuses a MainActivity already on top of the task
		// instead of stacking a new one.
		Intent intent = new Intent(m_context, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent, refreshed with this intent each time. Android 12 and later require
		// FLAG_IMMUTABLE or FLAG_MUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return new NotificationCompat.Builder(m_context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(m_context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
	}
	
	public void sendNotification(int id, NotificationCompat.Builder builder) {
		NotificationManagerCompat.from(m_context).notify(id, builder.build());
	}
}
