/*
 * Lazily created single instance of SMainCb, where the private constructor makes getInstance the
 * only way to obtain it.
 */
package com.velsadex.slib.ad.core;

import android.util.Log;

import com.velsadex.slib.core.SMainCb;

public class SMain extends SMainCb {
    static final boolean DEBUG = false;
    private static final String TAG = "SMain";

    private static SMain sInstance;
    public static SMain getInstance() {
        if (sInstance == null) sInstance = new SMain();
        return sInstance;
    }

    private SMain() {}

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
