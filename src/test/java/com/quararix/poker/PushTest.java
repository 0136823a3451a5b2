/*
 * Sends push payloads to MainActivity in the "notification" extra, both at launch and through new
 * intents. It then checks the native notice and the queue that getAllOpenedPushNotification hands
 * out.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class PushTest extends AppTestBase {
	
	@Test
	public void pushesTappedWhileRunningAreQueuedToldAndHandedOutOnce() {
		ActivityController<MainActivity> controller = launch(null);
		controller.newIntent(new Intent().putExtra("notification", "push-1"));
		controller.newIntent(new Intent().putExtra("notification", "push-2"));
		// An intent without the extra adds nothing to the queue.
		controller.newIntent(new Intent());
		MainActivity activity = controller.get();
		
		activity.onPokerLibraryLoaded();
		idle();
		
		// One native notice per queued push, sent once the library is loaded and the looper has
		// run.
		assertEquals(2, nativeCalls("pushNotificationOpened").size());
		assertEquals(List.of("push-1", "push-2"),
				activity.getNotificationDelegate().getAllOpenedPushNotification());
		// Reading the queue empties it, so a second read gives an empty list.
		assertEquals(List.of(), activity.getNotificationDelegate().getAllOpenedPushNotification());
	}
	
	@Test
	public void clientConfiguredTellsNativeOnlyWhenALaunchPushIsQueued() {
		MainActivity plain = launch(null).get();
		plain.onPokerLibraryLoaded();
		plain.onClientConfigured();
		idle();
		assertEquals(0, nativeCalls("pushNotificationOpened").size());
		
		MainActivity pushed = launch("push-0").get();
		// pushed never calls onPokerLibraryLoaded, but the ready state is static, so plain's load
		// already covers it.
		pushed.onClientConfigured();
		idle();
		assertEquals(1, nativeCalls("pushNotificationOpened").size());
		assertEquals(List.of("push-0"), pushed.getNotificationDelegate().getAllOpenedPushNotification());
	}
}
