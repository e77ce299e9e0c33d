/*
 * Decides whether an ad may be shown now by comparing the current epoch second with the last
 * stored ad time against a minimum gap in seconds, which setup can replace before pass is called.
 */
package com.velsadex.slib.strategy;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdStrategy {
    private static final String TAG = "SAdStrategy";
    static final boolean DEBUG = false;

    /**
     * With 900, a last time of 1000 passes from 1900 on, while 1899 is still denied.
     */
    private static final int DEFAULT_MIN_INTERVAL = 900; // 15min
    private static int sMinInterval = DEFAULT_MIN_INTERVAL;

    public static void setup(int minInterval) {
        sMinInterval = minInterval;
    }

    public static boolean pass() {
        int curTime = SDateTime.getEpochTime();
        int last = SConfigsBase.getLastShowAdTime();
        int interval = curTime - last;
        if (interval >= sMinInterval) {
            // A last time ahead of the clock gives a negative interval, which is denied here too.
            if (curTime >= last) {
                log("interval PASS curTime" + curTime + " last" + last + " interval" + interval);
                return true;
            }
            log("interval DENIED curTime" + curTime + " last" + last + " interval" + interval);
            return false;
        }
        log("DENIED");
        return false;
    }

    private static void log(String s) {
    }
}
