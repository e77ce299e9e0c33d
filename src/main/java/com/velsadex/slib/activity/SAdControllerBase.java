/*
 * Polls for an ad after readyToShow. Once an ad is available while the activity is not paused, it
 * shows the ad directly or through an SAdNotifyBar found in the host by resource id. setup must
 * run first to supply the host and the bar id. onResume, onPause and onBackPressed follow the
 * host's lifecycle, with onPause marking the poll as paused and releasing the bar. Subclasses
 * supply ad loading, availability and display.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SAdNotifyBar;

public abstract class SAdControllerBase {
    public static String sChannel = "";

    public static final boolean DEBUG = false;
    private static final String TAG = "SAdControllerBase";

    private static final int CHECK_TICK_TIME = 2000;

    private SActivityBase mHost;
    private int mAdNotifyBarResId;
    private SHandler mHandler;
    private boolean mAdShownAlready;
    private boolean mPaused;

    public abstract void init(SActivityBase host);
    public abstract boolean isAdAvailable();

    /**
     * Reposts itself every CHECK_TICK_TIME (2000 ms) while paused or while no ad is available.
     * Once an ad is available it dispatches once and stops polling. It also returns without
     * reposting if setup has not supplied a host and a bar id.
     */
    private final Runnable mCheckReadyRunnable = () -> {
        if (mAdShownAlready) {
            stopCheckRunnable();
            return;
        }

        if (!mPaused && isAdAvailable()) {
            if (mHost == null || mAdNotifyBarResId == 0) {
                return;
            }
            String specialReq = SAppInfo.getSpecialReq(mHost);
            log("Special_Req is " + specialReq);
            // Only this exact special-request value skips the notify bar and shows the ad at once.
            if (specialReq.equals("CHNGVN")) {
                toShowAd();
            } else {
                SAdNotifyBar adNotifyBar = mHost.findViewById(mAdNotifyBarResId);
                if (adNotifyBar != null) {
                    if (SConfigsBase.adDlgDoNotAsk()) {
                        // The bar passes the user's answer to onAdChoice.
                        adNotifyBar.show(doShow -> onAdChoice(doShow));
                    } else {
                        showAdDlg();
                    }
                }
            }
        } else {
            log("check no");
            mHandler.postDelayed(this.mCheckReadyRunnable, CHECK_TICK_TIME);
        }
    };

    public abstract void showAd(SActivityBase host);
    public abstract void loadAd(SActivityBase host);

    public void finish() {
        stopCheckRunnable();
    }

    public void onResume() {
        mPaused = false;
        if (mHost != null) {
            loadAd(mHost);
        }
    }

    public boolean onBackPressed() {
        // Returns true only when it consumed the back press by dismissing a visible bar.
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar adNotifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (adNotifyBar != null) {
                if (adNotifyBar.isShowing()) {
                    adNotifyBar.dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    public void onPause() {
        mPaused = true;
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar adNotifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (adNotifyBar != null) {
                adNotifyBar.release();
            }
        }
    }

    public void release() {
    }

    public void setup(SActivityBase host, int adNotifyBarResId) {
        mHost = host;
        mAdNotifyBarResId = adNotifyBarResId;
        mPaused = false;
        mAdShownAlready = false;
    }

    public void readyToShow() {
        log("readyToShow");
        // Cancels any earlier poll and drops its handler before starting a fresh one, so repeated
        // calls never leave two polls running.
        stopCheckRunnable();
        mHandler = new SHandler();
        mHandler.post(mCheckReadyRunnable);
    }

    private void stopCheckRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
            mAdShownAlready = false;
        }
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }

    private void toShowAd() {
        if (mHost != null) {
            mHost.getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, mHost.getApplicationInfo().packageName);
            showAd(mHost);
            // stopCheckRunnable clears mAdShownAlready, so the flag must be set after it; with the
            // two lines swapped the flag would end up false.
            stopCheckRunnable();
            mAdShownAlready = true;
        }
    }

    private void showAdDlg() {
    }

    private void onAdChoice(boolean doShow) {
        if (doShow) {
            toShowAd();
        } else {
            showAdDlg();
        }
    }
}
