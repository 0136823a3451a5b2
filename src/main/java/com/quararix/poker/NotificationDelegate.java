/*
 * Keeps a queue of notification payload strings: the activity adds them, and
 * getAllOpenedPushNotification drains them in one call. It also offers helpers that start
 * device-token retrieval and post a local notification. The messaging service is reached by
 * reflection, so a missing class only logs a message. Apart from the activity reference, the list
 * is the only state.
 */
package com.quararix.poker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationDelegate {
	private static final String TAG = "CrashlyticsDelegate";
	
	protected ArrayList<String> m_notificationList = new ArrayList<String>();
	
	protected Activity m_activity;
	
	NotificationDelegate( Activity activity )
	{
		m_activity = activity;
	}

	/**
	 * Looks up two static methods and invokes them with a null receiver, in order: first enabling
	 * token-update handling, then requesting the device ID. Reflection failures are logged and
	 * swallowed.
	 */
	public void getDeviceToken()
	{
		try
		{
			Log.d(TAG, "try PokerFirebaseMessagingService");
			Class   <?> cls;
			cls = Class.forName( "com.quararix.poker.firebase.PokerFirebaseMessagingService" );
			Method setHandleDeviceTokenUpdates = cls.getDeclaredMethod( "setHandleDeviceTokenUpdates", Boolean.TYPE );
			Method requestDeviceId             = cls.getDeclaredMethod( "requestDeviceId" );

			setHandleDeviceTokenUpdates.invoke( null, true );
			requestDeviceId             .invoke( null );
		}
		catch (ClassNotFoundException ex)
		{
			Log.d(TAG, "no Firebase found");
		}
		catch (NoSuchMethodException |IllegalAccessException |InvocationTargetException e)
		{
			Log.d(TAG, "Exception: " + e.getLocalizedMessage());
		}
	}
	
	public void showSystemLocalNotification(String message)
	{
		// Resolves the drawable named "icon" at runtime; getIdentifier returns 0 when no such
		// resource exists.
		int resid = m_activity.getResources().getIdentifier("icon", "drawable", m_activity.getPackageName());
		Bitmap icon = BitmapFactory.decodeResource(m_activity.getResources(),resid);
		NotificationFactory notificationFactory = new NotificationFactory(m_activity);

		NotificationCompat.Builder builder = notificationFactory.createNotificationBuilder(message);
		builder.setLargeIcon(icon);
		builder.setContentText(message);
		notificationFactory.sendNotification(1001,builder);
	}
	
	// Return all notifications and clear list.
	public ArrayList<String> getAllOpenedPushNotification()
	{
		// The list is copied before clearing, so the caller keeps the payloads while the queue
		// starts empty.
		ArrayList<String> ret = new ArrayList<>(m_notificationList);
		m_notificationList.clear();
		return ret;
	}
	
	public void addNotification(String notification) {
		m_notificationList.add(notification);
	}
	
	public int notificationCount()
	{
		return m_notificationList.size();
	}
	
}
