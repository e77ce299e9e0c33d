/*
 * Decides whether a splash screen may be shown: it passes once the minimum gap since the last
 * stored splash time has strictly elapsed, or when the clock reads earlier than that time.
 */
package com.velsadex.slib.strategy;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashStrategy {
    private static final String TAG = "SSplashStrategy";
    static final boolean DEBUG = false;

    private static final int DEFAULT_MIN_INTERVAL = 30 * 60; // 30min
    private static int sMinInterval = DEFAULT_MIN_INTERVAL;

    public static void setup(int minInterval) {
        sMinInterval = minInterval;
    }

    public static boolean pass() {
        int curTime = SDateTime.getEpochTime();
        int last = SConfigsBase.getLastShowSplashTime();
        log("last: " + last);
        // With the default 1800, a last time of 1000 is denied up to 2800 and passes from 2801; a
        // current time of 999 passes.
        if (curTime > last + sMinInterval || curTime < last) {
            log("interval PASS curTime" + curTime + " last" + last + " interval" + sMinInterval);
            return true;
        }
        log("DENIED");
        return false;
    }

    private static void log(String s) {
    }
}
