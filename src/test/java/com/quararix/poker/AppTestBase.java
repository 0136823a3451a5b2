/*
 * Every test starts with resetNativeLibrary, usually launches MainActivity through launch, lets
 * posted work finish with idle and then reads what reached native code through nativeCalls. Native
 * calls come from the shared log in ShadowJavaToCppCalls. Each entry is a list whose first element
 * is the call's name and whose remaining elements are its arguments.
 */
package com.quararix.poker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.quararix.poker.stubs.ShadowJavaToCppCalls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Robolectric keeps the app's static state between tests: each test starts with the native
 * library not loaded, no native calls recorded and no FileProvider roots cached.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	
	protected final Application app = RuntimeEnvironment.getApplication();
	
	@Before
	public void resetNativeLibrary() throws Exception {
		// m_isReady is reached through reflection; passing null as the target works because the
		// field is static.
		Field ready = JavaToCppCalls.class.getDeclaredField("m_isReady");
		ready.setAccessible(true);
		ready.setBoolean(null, false);
		// A fresh queue drops tasks left over from the previous test, which would otherwise run at
		// this test's first setReady.
		JavaToCppCalls.m_pending = new ArrayDeque<>();
		ShadowJavaToCppCalls.calls.clear();
		// FileProvider keeps the roots of the first test's data folder.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}
	
	/** MainActivity created, started and resumed from the launcher intent, as Android does. */
	protected ActivityController<MainActivity> launch(String pushPayload) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A null payload leaves the plain launcher intent. Otherwise the payload goes into the
		// "notification" extra, the same extra PushTest sends with new intents.
		if (pushPayload != null)
			intent.putExtra("notification", pushPayload);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}
	
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** The native calls of that name received so far, each as its arguments. */
	protected static List<List<Object>> nativeCalls(String name) {
		// The filter runs while holding the list's monitor, so a writer that locks the same
		// monitor cannot change the list during the stream.
		synchronized (ShadowJavaToCppCalls.calls) {
			// subList drops the leading name; for example, an entry of setAppState and 4 comes
			// back as [4].
			return ShadowJavaToCppCalls.calls.stream().filter(call -> call.get(0).equals(name))
					.map(call -> call.subList(1, call.size())).collect(Collectors.toList());
		}
	}
}
