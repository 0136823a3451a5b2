/*
 * Both lifecycle calls are made before the main looper is idled. This way the native calls they
 * post are in ShadowJavaToCppCalls.calls by the time the list is printed.
 */
package com.quararix.poker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quararix.poker.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, in place of a device: Robolectric launches MainActivity from the manifest's launcher
 * intent, with -Dnotification=<payload> as the push that opened it. The native library's stand-in
 * then does its part once: library loaded, client configured.
 * Run: mvn -q test -Dtest=StartApp [-Dnotification=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String payload = System.getProperty("notification");
		if (payload != null)
			launch.putExtra("notification", payload);
		
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("started " + launcher.getName());
		
		activity.onPokerLibraryLoaded();
		activity.onClientConfigured();
		shadowOf(Looper.getMainLooper()).idle();
		
		System.out.println("native calls received:");
		for (Object call : ShadowJavaToCppCalls.calls)
			System.out.println("  " + call);
		System.out.println("delegates: " + activity.getActivityPermissionDelegate() + ", "
				+ activity.getCrashlyticsDelegate() + ", " + activity.getNotificationDelegate() + ", "
				+ activity.getAppsFlyerDelegate());
		System.out.println("opened push payloads: "
				+ activity.getNotificationDelegate().getAllOpenedPushNotification());
	}
}
