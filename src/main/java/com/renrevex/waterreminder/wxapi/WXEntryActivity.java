/*
 * Activity that takes all its behaviour from SWxEntryActivityBase and adds only a logging helper
 * gated by DEBUG.
 */
package com.renrevex.waterreminder.wxapi;

import android.util.Log;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXEntryActivity extends SWxEntryActivityBase {

    private static final String TAG = "WXEntryActivity";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
