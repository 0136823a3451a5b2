/*
 * The lifecycle overrides call super first and then queue the state through runWhenReady, so
 * native calls run in the order in which the pauses and resumes happened.
 */
package com.quararix.poker;

import android.app.Activity;

/**
 * The Activity that MainActivity extends. It tells the native library Qt's application state:
 * active (4) on resume, inactive (2) on pause. Calls made before the library is loaded wait in
 * JavaToCppCalls.runWhenReady.
 */
public class PokerActivity extends Activity {
	
	@Override
	protected void onResume() {
		super.onResume();
		setAppState(4);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		setAppState(2);
	}
	
	public void setAppState(final int state) {
		JavaToCppCalls.runWhenReady(() -> JavaToCppCalls.setAppState(state));
	}
}
