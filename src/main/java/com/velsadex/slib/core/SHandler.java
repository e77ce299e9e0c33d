package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the main looper, so worker threads can post results to the UI thread.
 */
public class SHandler extends Handler {
    public SHandler() {
        super(Looper.getMainLooper());
    }
}
