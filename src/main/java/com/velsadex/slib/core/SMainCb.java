/*
 * Supplies default hooks that take an SActivityBase for create, destroy and consent-form handling;
 * each does nothing, and isConsentFormObtained returns false unless a subclass overrides it.
 */
package com.velsadex.slib.core;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SMainCb {
    private final static String TAG = "SMainCb";
    static final boolean DEBUG = false;

    public void onCreate(SActivityBase activity) {}

    public void onDestroy(SActivityBase activity) {}

    public boolean isConsentFormObtained(SActivityBase activity) {return false;}

    public void showConsentForm(SActivityBase activity) {}

    private static void log(String log) {
        if (DEBUG) android.util.Log.d(TAG, log);
    }
}
