/*
 * Checks runtime permissions for storage, location and notifications and, when one is missing,
 * asks the system at most once as recorded in SConfigsBase. Every has* method returns the current
 * grant, so a call that starts a request still returns false, and the answer comes later in the
 * activity's permission result under REQUEST_CODE_PERMISSION_UNFORCED.
 */
package com.velsadex.slib.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public class SPermissions {
    static final boolean DEBUG = false;
    private static final String TAG = "SPermissions";

    /**
     * Set when the last hasNotificationPermission call started a request; SNotification.check
     * reads it right after that call.
     */
    public static boolean askingNotificationPermission = false;

    public static boolean hasStoragePermission(SActivityBase activity) {
        // API 33 and up needs READ_MEDIA_IMAGES; older releases use READ_EXTERNAL_STORAGE.
        final String permission = SBuild.isTiramisu() ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The asked flag is stored before requesting, so later calls only report false without
            // asking again.
            if (!SConfigsBase.isStoragePermissionAsked()) {
                SConfigsBase.setStoragePermissionAsked();
                String[] PERM_STORAGE = { permission };
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, PERM_STORAGE, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
                activity.getIntent().removeExtra(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM);
            }
            return false;
        }
        return true;
    }

    //ACCESS_FINE_LOCATION 高权限，允许通过GPS芯片接收的卫星提供的精确位置信息
    //ACCESS_COARSE_LOCATION 低权限，允许通过网络信息获取用户粗略的位置信息
    public static boolean hasLocationPermission(SActivityBase activity, boolean fine) {
        final String permission = fine ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // One asked flag covers both fine and coarse, so after either is requested, neither is
            // asked again.
            if (!SConfigsBase.isLocationPermissionAsked()) {
                SConfigsBase.setLocationPermissionAsked();
                String[] PERM_LOCATION = { permission };
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, PERM_LOCATION, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
                activity.getIntent().removeExtra(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM);
            }
            return false;
        }
        return true;
    }

    public static boolean hasNotificationPermission(SActivityBase activity) {
        // Cleared on every call so the flag reflects only this call.
        askingNotificationPermission = false;
        final String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Uses and clears the same stored setting that SNotification checks before its prompt,
            // so the system dialog is requested at most once through this path.
            if (SConfigsBase.needShowNotificationPermissionQuestion()) {
                SConfigsBase.setShowNotificationPermissionQuestion(false);
                String[] PERM_NOTIFICATION = { permission };
                activity.treatNextPopOutAsInternal();
                ActivityCompat.requestPermissions(activity, PERM_NOTIFICATION, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
                activity.getIntent().removeExtra(SActivityBase.EXTRA_RESUME_ACTIVITY_FROM);
                askingNotificationPermission = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the POST_NOTIFICATIONS grant with no request and no change to any flag.
     */
    public static boolean hasNotificationWithoutAsk(SActivityBase activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
