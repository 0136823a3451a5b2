/*
 * Feeds a display cutout into the decor view's insets controller and checks the safe area reported
 * to native code. The cutout height shows up at index 1 of the array, the top entry.
 */
package com.quararix.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;

public class SafeAreaTest extends AppTestBase {
	
	@Test
	public void cutoutInsetsAreTheSafeAreaAndNativeHearsEachChangeOnce() {
		MainActivity activity = launch(null).get();
		activity.onPokerLibraryLoaded();
		assertArrayEquals(new int[] {0, 0, 0, 0}, activity.getActivitySafeArea());
		// Loading the library reports the initial safe area once.
		assertEquals(1, nativeCalls("safeAreaChanged").size());
		
		// The window manager reports a 80 px cutout along the top.
		View decor = activity.getWindow().getDecorView();
		InsetsState state = new InsetsState();
		int cutout = WindowInsets.Type.displayCutout();
		// A cutout source as wide as the decor view and 80 px tall, along the top edge.
		state.getOrCreateSource(InsetsSource.createId(null, 0, cutout), cutout)
				.setFrame(0, 0, decor.getWidth(), 80);
		((InsetsController) decor.getWindowInsetsController()).onStateChanged(state);
		idle();
		assertArrayEquals(new int[] {0, 80, 0, 0}, activity.getActivitySafeArea());
		assertEquals(2, nativeCalls("safeAreaChanged").size());
		
		decor.requestApplyInsets();
		idle();
		// Reapplying unchanged insets sends nothing new, so only real changes reach native code.
		assertEquals(2, nativeCalls("safeAreaChanged").size());
	}
}
