/*
 * Opens system settings screens for this app, either the app details page or the notification
 * settings page (Oreo and later), falling back to the details page when the latter cannot be
 * started.
 */
package com.velsadex.slib.android;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SLog;

public class SSysMenu {
    private static final String TAG = "SSysMenu";
    private static final boolean DEBUG = false;

    /**
     * The "package" URI names this app so the details screen shows its own settings.
     */
    public static void open(SActivityBase context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void openNtfPage(SActivityBase context) {
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from Oreo, so older systems go straight to
        // open.
        if (SBuild.isOreo()) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);

                // Extras under plain keys are added next to the standard EXTRA_APP_PACKAGE.
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                // A failure such as no activity handling the action falls through to the app
                // details page.
                log("Cannot support: " + e.getMessage());
            }
        }
        open(context);
    }

    private static void log(String string) {
        if (!DEBUG) return;
        SLog.i(TAG, string);
    }
}
