/*
 * Holds only a reference to its activity, set once in the constructor and visible to subclasses.
 */
package com.quararix.poker.WebView;

import com.quararix.poker.MainActivity;

/**
 * The WebView proxy manager of the activity. MainActivity.getProxyManager creates it on demand.
 */
public class WebViewProxyManager {
	protected MainActivity m_activity;
	
	public WebViewProxyManager(MainActivity activity) {
		m_activity = activity;
	}
}
