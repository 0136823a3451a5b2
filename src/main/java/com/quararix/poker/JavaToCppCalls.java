/*
 * Declares the native entry points that Java code calls on the C++ side, and holds back Java work
 * until that side reports it is ready. runWhenReady queues runnables on the main thread until
 * setReady runs them in order; after that they run at once or are posted to the main looper. The
 * log helpers go through native logging and fall back to android.util.Log when the native method
 * is not linked.
 */
package com.quararix.poker;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Map;

public class JavaToCppCalls {

    // stub to use qsNls from java
    public static native String qsNls(String key);

    // Push messages
    public static native void pushNotificationOpened();

    public static native void deviceTokenReceived(String token);

    // WebView events
    public static native void webViewLoadingStarted(int id);
    public static native void webViewLoadingFinished(int id, boolean hasError);
    public static native void webViewLinkClicked(int rootId, String url);
    public static native void webViewWindowCloseRequested(int webViewId);

    private static native void logInfoNative(String tag, String message);
    private static native void logWarnNative(String tag, String message);
    private static native void logErroNative(String tag, String message);

    // WebView snapshot
    public static native void webViewSnapshotCreated(int webViewId, Bitmap snapshot);

    // AppsFlyer conversion data
    public static native void setAppsFlyerConversionData(Map<String, String> data);

    // Set PictureInPicture flag
    public static native void setPictureInPicture(boolean isInPIP);

    public static native void safeAreaChanged();

    // Qt's application state: 2 inactive, 4 active
    public static native void setAppState(int state);

    // Snapshot
    public static final String PokerViewsSnapshotsDir = "pokerViewsSnapshots/";
    public static final String WebViewSnapshotFilePrefix = "webView";

    /**
     * Volatile so that background threads calling runWhenReady see the flag once it is set.
     */
    private static volatile boolean m_isReady = false;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Only runWhenReady adds to it, and only on the main thread; it becomes null once setReady has
     * drained it.
     */
    static ArrayDeque<Runnable> m_pending = new ArrayDeque<>();

    public static boolean isReady() {
        return m_isReady;
    }

    /**
     * The flag is set before draining, so a queued runnable that calls runWhenReady runs at once
     * instead of being added to the queue being iterated or to the null left afterwards.
     */
    public static void setReady() {
        m_isReady = true;

        for (final Runnable r : m_pending)
            r.run();

        m_pending = null;
    }

    public static void runWhenReady(@NonNull final Runnable r) {
        // On the main thread the runnable runs synchronously when ready, and otherwise waits in
        // the queue for setReady.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isReady())
                r.run();
            else
                m_pending.addLast(r);
        } else {
            if (isReady())
                MAIN.post(r);
            else
                MAIN.post(() -> {
                    runWhenReady(r);
                });
        }
    }

    /**
     * Debug messages go straight to logcat without a native call.
     */
    public static void logDebg(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void logInfo(final String tag, final String message) {
        try {
            logInfoNative(tag, message);
        } catch (UnsatisfiedLinkError e) {
            Log.i(tag, message);
        }
    }

    public static void logWarn(final String tag, final String message) {
        try {
            logWarnNative(tag, message);
        } catch (UnsatisfiedLinkError e) {
            Log.w(tag, message);
        }
    }

    public static void logErro(final String tag, final String message) {
        try {
            logErroNative(tag, message);
        } catch (UnsatisfiedLinkError e) {
            Log.e(tag, message);
        }
    }
}
