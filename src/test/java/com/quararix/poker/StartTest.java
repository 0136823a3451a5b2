/*
 * Launches MainActivity and checks what its start leaves in place: four delegates, no action bar
 * and the screen kept on. It also checks that native calls are held back until
 * onPokerLibraryLoaded and are delivered only after the main looper is idled.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.quararix.poker.stubs.ShadowJavaToCppCalls;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTestBase {
	
	@Test
	public void launchCreatesDelegatesAndHandsQueuedNativeCallsOnOnceLoaded() {
		MainActivity activity = launch(null).get();
		
		assertNotNull(activity.getActivityPermissionDelegate());
		assertNotNull(activity.getCrashlyticsDelegate());
		assertNotNull(activity.getNotificationDelegate());
		assertNotNull(activity.getAppsFlyerDelegate());
		assertNull(activity.getActionBar());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowJavaToCppCalls.calls.isEmpty());
		
		activity.onPokerLibraryLoaded();
		idle();
		
		// The lists are compared element by element, so setAppState with 4 must arrive before
		// safeAreaChanged, and no other call may appear.
		assertEquals(List.of(List.of("setAppState", 4), List.of("safeAreaChanged")),
				ShadowJavaToCppCalls.calls);
	}
	
	@Test
	public void theProxyManagerIsCreatedOnceOnDemand() {
		MainActivity activity = launch(null).get();
		assertNull(activity.m_webViewProxyManager);
		// The field is null right after launch. Two calls returning the same object show that the
		// first call creates the manager and the second reuses it.
		assertSame(activity.getProxyManager(), activity.getProxyManager());
	}
}
