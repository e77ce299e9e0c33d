/*
 * Launch activity whose only override hands MainActivity's class to SLaunchActivityBase; its log
 * helper stays silent while DEBUG is false.
 */
package com.renrevex.waterreminder;

import android.util.Log;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private static final String TAG = "LaunchActivity";
    private static final boolean DEBUG = false;

    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }

    //////////////////////////////////////////////////////////////////////

    private static void log(String s) {
        if (DEBUG) Log.i(TAG, s);
    }
}
