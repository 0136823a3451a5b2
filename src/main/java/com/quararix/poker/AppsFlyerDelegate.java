/*
 * The constructor hooks the delegate into the AppsFlyer singleton, whose callbacks all go through
 * deliver, and deliver either runs the result on the callback or keeps it in the one-slot
 * m_lastResult. setAppsFlyerResultCallback empties that slot. Both methods hold the object's lock,
 * so a result that arrives while the callback is being set is either run at once or stored and
 * then drained, never dropped. Success maps are turned into string maps before they are delivered
 * or stored, and app-open attribution events are ignored.
 */
package com.quararix.poker;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Registers for AppsFlyer conversion data and hands it to the callback that MainActivity sets
 * once the native library is loaded. A result that arrives before that is kept, the last one
 * only, and handed over when the callback is set.
 */
public class AppsFlyerDelegate implements AppsFlyerConversionListener {
	
	public interface AppsflyerCallback {
		void onConversionDataSuccess(Map<String, String> conversionData);
		void onConversionDataFail(String failure);
	}
	
	/**
	 * Null until set; once it is non-null, deliver runs each result at once instead of storing it.
	 */
	private AppsflyerCallback m_callback;
	/**
	 * The pending result, kept as an action waiting for a callback. Each newer result overwrites
	 * it, so a success followed by a failure leaves only the failure.
	 */
	private Consumer<AppsflyerCallback> m_lastResult;
	
	AppsFlyerDelegate(Activity activity) {
		AppsFlyerLib.getInstance().registerConversionListener(activity, this);
	}
	
	public synchronized void setAppsFlyerResultCallback(AppsflyerCallback callback) {
		// Stored first so that any result arriving after this call goes straight to the callback
		// through deliver.
		m_callback = callback;
		if (m_lastResult != null) {
			m_lastResult.accept(callback);
			// Cleared after running so the same stored result is never delivered twice.
			m_lastResult = null;
		}
	}
	
	// The SDK may call from its own threads, hence synchronized with the setter.
	private synchronized void deliver(Consumer<AppsflyerCallback> result) {
		if (m_callback != null)
			result.accept(m_callback);
		else
			m_lastResult = result;
	}
	
	@Override
	public void onConversionDataSuccess(Map<String, Object> conversionData) {
		// Values become strings through String.valueOf; for example a Boolean true becomes "true"
		// and a null value becomes "null".
		Map<String, String> data = new HashMap<>();
		for (Map.Entry<String, Object> entry : conversionData.entrySet())
			data.put(entry.getKey(), String.valueOf(entry.getValue()));
		// The lambda captures this fresh copy, so a stored result keeps its values even if the SDK
		// later changes its own map.
		deliver(callback -> callback.onConversionDataSuccess(data));
	}
	
	@Override
	public void onConversionDataFail(String failure) {
		deliver(callback -> callback.onConversionDataFail(failure));
	}
	
	/**
	 * The interface requires the attribution callbacks, but they have no effect here.
	 */
	@Override
	public void onAppOpenAttribution(Map<String, String> attributionData) {
	}
	
	@Override
	public void onAttributionFailure(String failure) {
	}
}
