/*
 * Drives MainActivity through Robolectric lifecycle steps and picture-in-picture calls, then
 * checks what reached native code through the calls ShadowJavaToCppCalls recorded. The first test
 * shows that a pause while in picture-in-picture reports inactive and then active again. The
 * second builds PictureInPictureParams with different feature and enable settings.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Rational;

import com.quararix.poker.stubs.ShadowJavaToCppCalls;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class AppStateAndPictureInPictureTest extends AppTestBase {
	
	@Test
	public void resumeIsActivePauseInactiveButPictureInPictureStaysActive() {
		ActivityController<MainActivity> controller = launch(null);
		MainActivity activity = controller.get();
		// Loading the library flushes the state that launch's resume queued, which is why the
		// first recorded call is 4.
		activity.onPokerLibraryLoaded();
		controller.pause().resume();
		assertEquals(List.of(List.of(4), List.of(2), List.of(4)), nativeCalls("setAppState"));
		
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
		activity.enterPictureInPictureMode(activity.buildPictureInPictureParams());
		// Cleared so that the next assertion sees only what the pause in picture-in-picture mode
		// sends.
		ShadowJavaToCppCalls.calls.clear();
		controller.pause();
		// A pause in picture-in-picture reports 2 and then 4 again, leaving the native side
		// active.
		assertEquals(List.of(List.of(2), List.of(4)), nativeCalls("setAppState"));
	}
	
	@Test
	public void pictureInPictureIsAllowedOnlyWithTheFeatureWithTheDisplaysShape() {
		MainActivity activity = launch(null).get();
		// Without the picture-in-picture feature, enabling it still leaves auto-enter off.
		activity.enablePictureInPictureModeNative(true);
		assertFalse(activity.buildPictureInPictureParams().isAutoEnterEnabled());
		
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
		activity.enablePictureInPictureModeNative(true);
		PictureInPictureParams params = activity.buildPictureInPictureParams();
		assertTrue(params.isAutoEnterEnabled());
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		// The aspect ratio and the source rect hint both cover the whole display, taken from its
		// pixel width and height.
		assertEquals(new Rational(display.widthPixels, display.heightPixels), params.getAspectRatio());
		assertEquals(new Rect(0, 0, display.widthPixels, display.heightPixels), params.getSourceRectHint());
		
		activity.enablePictureInPictureModeNative(false);
		assertFalse(activity.buildPictureInPictureParams().isAutoEnterEnabled());
		
		// Called directly, so this checks only the notice sent to native code, not a real mode
		// change.
		activity.onPictureInPictureModeChanged(true, new Configuration());
		assertEquals(List.of(List.of(true)), nativeCalls("setPictureInPicture"));
	}
}
