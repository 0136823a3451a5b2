/*
 * Shows a local notification through the activity's notification delegate and inspects it with
 * Robolectric's notification manager shadow: its id, channel, text, icon and the MainActivity
 * intent behind a tap.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

public class NotificationTest extends AppTestBase {
	
	@Test
	public void localNotificationIsPostedWithTextIconAndAnIntentThatOpensTheApp() {
		MainActivity activity = launch(null).get();
		activity.getNotificationDelegate().showSystemLocalNotification("Your table starts in 5 minutes");
		
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// The notification is expected under id 1001.
		Notification notification = shadowOf(manager).getNotification(1001);
		assertNotNull(notification);
		assertEquals(NotificationFactory.CHANNEL_ID, notification.getChannelId());
		// The channel exists afterwards, created on demand by NotificationFactory.
		assertNotNull(manager.getNotificationChannel(NotificationFactory.CHANNEL_ID));
		assertEquals("Your table starts in 5 minutes",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A large icon is expected, even though createNotificationBuilder itself sets only the
		// small icon.
		assertNotNull(notification.getLargeIcon());
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}
}
