/*
 * Every native method is routed to record, which keeps one flat list per call: the name, then the
 * arguments. For example, setAppState(4) is kept as [setAppState, 4] and safeAreaChanged() as
 * [safeAreaChanged].
 */
package com.quararix.poker.stubs;

import com.quararix.poker.JavaToCppCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native poker library (C++, a host program outside this project) that
 * implements JavaToCppCalls' native methods. A Robolectric shadow, named in
 * robolectric.properties: it prints each native call the Java code makes and keeps it, in order,
 * for a run or a test to read. qsNls answers with the key it is given.
 */
@Implements(JavaToCppCalls.class)
public class ShadowJavaToCppCalls {
	
	/** Each call received, in order: the method's name, then its arguments. */
	public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
	
	private static void record(String name, Object... args) {
		System.out.println("native " + name + Arrays.toString(args));
		List<Object> call = new ArrayList<>();
		call.add(name);
		call.addAll(Arrays.asList(args));
		calls.add(call);
	}
	
	@Implementation
	protected static String qsNls(String key) {
		record("qsNls", key);
		return key;
	}
	
	@Implementation
	protected static void pushNotificationOpened() {
		record("pushNotificationOpened");
	}
	
	@Implementation
	protected static void logInfoNative(String tag, String message) {
		record("logInfoNative", tag, message);
	}
	
	@Implementation
	protected static void logWarnNative(String tag, String message) {
		record("logWarnNative", tag, message);
	}
	
	@Implementation
	protected static void logErroNative(String tag, String message) {
		record("logErroNative", tag, message);
	}
	
	@Implementation
	protected static void setAppsFlyerConversionData(Map<String, String> data) {
		record("setAppsFlyerConversionData", data);
	}
	
	@Implementation
	protected static void setPictureInPicture(boolean isInPIP) {
		record("setPictureInPicture", isInPIP);
	}
	
	@Implementation
	protected static void safeAreaChanged() {
		record("safeAreaChanged");
	}
	
	@Implementation
	protected static void setAppState(int state) {
		record("setAppState", state);
	}
}
