/*
 * Lazily created singleton that reports whether Google Play services are available; the flag
 * starts false and nothing in this class changes it, and both lifecycle hooks are empty.
 */
package com.velsadex.slib.ad.core;

import android.app.Activity;
import android.util.Log;

public class SAbility {
    static final boolean DEBUG = true;
    private static final String TAG = SAbility.class.getSimpleName();
    private static SAbility sInstance = null;
    private boolean mGooglePlayServiceAvailable = false;

    private static void log(final String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static SAbility getInstance() {
        if (sInstance == null) {
            sInstance = new SAbility();
        }
        return sInstance;
    }

    private SAbility() { }

    public void onCreate(final Activity activity) {

    }

    public void onResume(final Activity activity) {

    }

    public boolean isGmsAvailable() {
        return mGooglePlayServiceAvailable;
    }
}
