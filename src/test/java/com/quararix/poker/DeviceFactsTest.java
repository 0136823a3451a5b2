/*
 * Changes Robolectric qualifiers and the configuration under a running MainActivity, then checks
 * that the tablet, orientation and Android ID getters return the current values. They must not
 * return values read at launch.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DeviceFactsTest extends AppTestBase {
	
	@Test
	public void tabletFollowsTheScreenSize() {
		MainActivity activity = launch(null).get();
		RuntimeEnvironment.setQualifiers("normal");
		// Expected results: 0 for a normal screen, 1 for a large one, and -1 once the size bits
		// are cleared.
		assertEquals(0, activity.getIsTablet());
		RuntimeEnvironment.setQualifiers("large");
		assertEquals(1, activity.getIsTablet());
		
		Configuration config = app.getResources().getConfiguration();
		// Clearing SCREENLAYOUT_SIZE_MASK leaves the size as SCREENLAYOUT_SIZE_UNDEFINED, whose
		// value is 0.
		config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
		app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
		assertEquals(-1, activity.getIsTablet());
	}
	
	@Test
	public void orientationIsSetAndReadAndTheAndroidIdIsTheSecureSetting() {
		ActivityController<MainActivity> controller = launch(null);
		MainActivity activity = controller.get();
		activity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("land");
		// The new landscape configuration is delivered to the activity through the controller
		// before the orientation is read back.
		controller.configurationChange(app.getResources().getConfiguration());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getScreenOrientation());
		
		// Written into the secure settings and expected back unchanged from getAndroidID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", activity.getAndroidID());
	}
}
