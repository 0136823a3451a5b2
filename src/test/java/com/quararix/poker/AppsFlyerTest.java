/*
 * Feeds conversion results straight into the activity's AppsFlyerDelegate and checks what native
 * code receives before and after onPokerLibraryLoaded.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerTest extends AppTestBase {
	
	private static Map<String, Object> conversionData() {
		Map<String, Object> data = new HashMap<>();
		data.put("af_status", "Non-organic");
		data.put("media_source", "test_source");
		// A Boolean value, expected on the native side as the string "true".
		data.put("is_first_launch", true);
		return data;
	}
	
	@Test
	public void conversionDataReachesNativeAsStringsBeforeAndAfterLoad() {
		MainActivity activity = launch(null).get();
		activity.getAppsFlyerDelegate().onConversionDataSuccess(conversionData());
		// Before the library is loaded the result is only stored, so nothing is sent yet.
		assertEquals(0, nativeCalls("setAppsFlyerConversionData").size());
		
		activity.onPokerLibraryLoaded();
		activity.getAppsFlyerDelegate().onConversionDataSuccess(conversionData());
		
		List<Object> expected = List.of(Map.of("af_status", "Non-organic",
				"media_source", "test_source", "is_first_launch", "true"));
		// Two identical calls: the stored result handed over on load, and the one delivered
		// straight after it.
		assertEquals(List.of(expected, expected), nativeCalls("setAppsFlyerConversionData"));
	}
	
	@Test
	public void onlyTheLastResultBeforeLoadIsHandedOnAndAFailureIsLogged() {
		MainActivity activity = launch(null).get();
		activity.getAppsFlyerDelegate().onConversionDataSuccess(conversionData());
		activity.getAppsFlyerDelegate().onConversionDataFail("network timeout");
		
		activity.onPokerLibraryLoaded();
		
		// The failure overwrote the stored success, so no conversion data is sent, and the failure
		// arrives through logErroNative.
		assertEquals(0, nativeCalls("setAppsFlyerConversionData").size());
		assertEquals(List.of(List.of("PokerAFApplication", "Conversion Data Fail: network timeout")),
				nativeCalls("logErroNative"));
	}
}
