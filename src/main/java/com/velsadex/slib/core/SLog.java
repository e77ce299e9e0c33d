package com.velsadex.slib.core;

import android.util.Log;

/**
 * The library's log output; callers decide by their own DEBUG flag whether to log.
 */
public class SLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
