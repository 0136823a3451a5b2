/*
 * Sends log lines and custom key values to Firebase Crashlytics through reflection, so the app
 * runs whether or not that library is present. The constructor looks up the singleton and each
 * method once and caches them. Every public method then either returns after a debug log when no
 * instance was found, or calls the cached Method and logs a warning if that call fails.
 */
package com.quararix.poker;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrashlyticsDelegate {

    private static final String TAG = "CrashlyticsDelegate";

    private Object m_instance;
    private Method m_logMethod;
    private Method m_setCustomKeyMethodBool;
    private Method m_setCustomKeyMethodInt;
    private Method m_setCustomKeyMethodDouble;
    private Method m_setCustomKeyMethodFloat;
    private Method m_setCustomKeyMethodString;

    /**
     * A missing class leaves every field null, and a missing method or failed getInstance clears
     * them all, so a non-null m_instance means every Method was resolved.
     */
    CrashlyticsDelegate() {
        try {
            final Class cl = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");

            final Method getInstance = cl.getDeclaredMethod("getInstance");
            m_instance = getInstance.invoke(null);
            m_logMethod = cl.getDeclaredMethod("log", String.class);

            // Each setCustomKey overload is looked up by its exact primitive parameter type;
            // invoke later boxes the value and unboxes it back to that primitive.
            m_setCustomKeyMethodBool = cl.getDeclaredMethod("setCustomKey",
                    new Class[]{String.class, boolean.class});

            m_setCustomKeyMethodInt = cl.getDeclaredMethod("setCustomKey",
                    new Class[]{String.class, int.class});

            m_setCustomKeyMethodDouble = cl.getDeclaredMethod("setCustomKey",
                    new Class[]{String.class, double.class});

            m_setCustomKeyMethodFloat = cl.getDeclaredMethod("setCustomKey",
                    new Class[]{String.class, float.class});

            m_setCustomKeyMethodString = cl.getDeclaredMethod("setCustomKey",
                    new Class[]{String.class, String.class});
        } catch (final ClassNotFoundException e) {
            Log.d(TAG, "no Firebase found");
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            m_instance = null;
            m_logMethod = null;
            m_setCustomKeyMethodBool = null;
            m_setCustomKeyMethodInt = null;
            m_setCustomKeyMethodDouble = null;
            m_setCustomKeyMethodFloat = null;
            m_setCustomKeyMethodString = null;
        }
    }

    /**
     * level is not used, and callerTag appears only in the local fallback logs; only the message
     * reaches Crashlytics.
     */
    public void crashlyticsLog(final int level, final String callerTag, final String message) {
        if (m_instance == null) {
            Log.d(callerTag, "no method crashlyticsLog found");
            return;
        }

        try {
            // An exception thrown inside Crashlytics arrives wrapped in InvocationTargetException
            // and is turned into a warning, so logging never throws to the caller.
            m_logMethod.invoke(m_instance, message);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(callerTag, e.getMessage());
        }
    }

    /**
     * Follows the same check-then-invoke pattern as crashlyticsLog, but logs under this class's
     * TAG.
     */
    public void crashlyticsSetBool(final String key, final boolean value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetBool found");
            return;
        }

        try {
            m_setCustomKeyMethodBool.invoke(m_instance, key, value);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetInt(final String key, final int value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetInt found");
            return;
        }

        try {
            m_setCustomKeyMethodInt.invoke(m_instance, key, value);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetDouble(final String key, final double value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetDouble found");
            return;
        }

        try {
            m_setCustomKeyMethodDouble.invoke(m_instance, key, value);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetFloat(final String key, final float value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetFloat found");
            return;
        }

        try {
            m_setCustomKeyMethodFloat.invoke(m_instance, key, value);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public void crashlyticsSetString(final String key, final String value) {
        if (m_instance == null) {
            Log.d(TAG, "no method crashlyticsSetString found");
            return;
        }

        try {
            m_setCustomKeyMethodString.invoke(m_instance, key, value);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e.getMessage());
        }
    }

}
