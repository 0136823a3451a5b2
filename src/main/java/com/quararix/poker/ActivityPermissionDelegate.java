/*
 * Wraps an Activity to ask for the notification-posting runtime permission on Android 13 and
 * later, and has a hook for permission results that handles none of them.
 */
package com.quararix.poker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class ActivityPermissionDelegate {

    protected Activity m_activity;
    public static final int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 124;

    public ActivityPermissionDelegate(Activity activity) {
        m_activity = activity;
    }

    /**
     * Shows the system dialog only on API 33 or later and only while the permission is not yet
     * granted, so repeated calls after a grant do nothing.
     */
    public void askPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(m_activity,
                Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ActivityCompat.requestPermissions(m_activity,
                new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                10);
    }

    /**
     * Returns false for every request code, which tells the caller the result was not handled
     * here.
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

}
