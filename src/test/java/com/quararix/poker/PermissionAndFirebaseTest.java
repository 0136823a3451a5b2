/*
 * Covers the notification permission request made through the activity's permission delegate, and
 * the logging paths taken when Firebase is absent. The first test swaps in a delegate subclass to
 * show that MainActivity forwards permission results to whatever delegate it currently holds. The
 * second calls the device token lookup and every Crashlytics setter, then reads Robolectric's
 * captured log.
 */
package com.quararix.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class PermissionAndFirebaseTest extends AppTestBase {
	
	@Test
	public void notificationPermissionIsAskedUnlessGrantedAndResultsGoThroughTheDelegate() {
		MainActivity activity = launch(null).get();
		activity.getActivityPermissionDelegate().askPostNotificationsPermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request is expected with code 10 and the single POST_NOTIFICATIONS permission.
		assertEquals(10, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		
		List<Integer> seen = new ArrayList<>();
		// Replacing the field after launch shows that results go to the current delegate, not to
		// one captured when the activity was created.
		activity.m_activityPermissionDelegate = new ActivityPermissionDelegate(activity) {
			@Override
			boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				seen.add(requestCode);
				// Calls super so that the real handling still runs.
				return super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		};
		activity.onRequestPermissionsResult(10, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(List.of(10), seen);
		
		MainActivity granted = launch(null).get();
		// A fresh activity with the permission already granted makes no request at all, so its
		// last requested permission stays null.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		granted.getActivityPermissionDelegate().askPostNotificationsPermission();
		assertNull(shadowOf(granted).getLastRequestedPermission());
	}
	
	@Test
	public void withoutFirebaseTheDeviceTokenAndCrashlyticsOnlyLog() {
		MainActivity activity = launch(null).get();
		activity.getNotificationDelegate().getDeviceToken();
		CrashlyticsDelegate crashlytics = activity.getCrashlyticsDelegate();
		crashlytics.crashlyticsLog(0, "Table", "hand started");
		crashlytics.crashlyticsSetBool("vip", true);
		crashlytics.crashlyticsSetInt("table", 7);
		crashlytics.crashlyticsSetDouble("stack", 12.5);
		crashlytics.crashlyticsSetFloat("blind", 0.5f);
		crashlytics.crashlyticsSetString("room", "main");
		
		assertTrue(ShadowLog.getLogsForTag("CrashlyticsDelegate").stream()
				.filter(log -> log.msg.equals("no Firebase found")).count() >= 2);
		// crashlyticsLog falls back to the platform log under the caller's tag, here "Table".
		assertEquals("no method crashlyticsLog found", ShadowLog.getLogsForTag("Table").get(0).msg);
	}
}
