/*
 * Lazily created singleton that loads one promotional ad through SCoreApi, keeps it for up to
 * eight hours and shows it in an SPmtDlg. fetch fills mPmtInfo and stamps mLoadEpoch, and show
 * consumes the ad and zeroes the load time, so each loaded ad is shown at most once. Results reach
 * the single registered EventHandler as a load failure, a not-ready notice or show completion.
 */
package com.velsadex.slib.ad.business;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.dialog.SPmtDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.utils.SDateTime;

public class SPmtAppAd {
    static final boolean DEBUG = true;
    private static final String TAG = "SPmtAppAd";

    /**
     * How long after a successful load the ad counts as available: 28800 seconds.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 8 * 60 * 60; //seconds

    private static SPmtAppAd sInstance;

    private EventHandler mEventHandler;

    private SPmtInfo mPmtInfo = null;

    private boolean mIsLoadingAd = false;
    /**
     * Stays true after a failed dialog until askMemberOnFinished clears it, so no second ad opens
     * while the membership prompt is up.
     */
    private boolean mIsShowingAd = false;

    private int mLoadEpoch = 0;

    public interface EventHandler {
        void onNotReadyToShow();

        void onLoadFail();

        void onShowAdComplete();
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static SPmtAppAd getInstance() {
        if (sInstance == null) sInstance = new SPmtAppAd();
        return sInstance;
    }

    private SPmtAppAd() {
    }

    public void fetch() {
        // Skips the request while one is in flight or while a still-valid ad is held.
        if (mIsLoadingAd || isAdAvailable()) return;
        log("loading pmt ad...");
        mIsLoadingAd = true;
        SCoreApi.getInstance().fetchPmt((code, msg) -> {
            mIsLoadingAd = false;
            log("loading pmt ad done with " + code);
            if (code == 0) {
                mPmtInfo = new SPmtInfo();
                mPmtInfo.load();
                if (!mPmtInfo.isEmpty()) {
                    mLoadEpoch = SDateTime.getEpochTime();
                    return;
                }
            }
            // Reached for a non-zero code or an empty SPmtInfo.
            if (mEventHandler  != null) mEventHandler.onLoadFail();
        });
    }

    public boolean isAdAvailable() {
        int now = SDateTime.getEpochTime();
        return mPmtInfo != null && !mPmtInfo.isEmpty() && now < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME;
    }

    public void show(SActivityBase activity) {
        if (mIsShowingAd) return;

        if (isAdAvailable()) {
            // Zeroing the load time makes isAdAvailable false from now on, since now < 0 + 28800
            // fails for any current epoch time.
            mLoadEpoch = 0;
            mIsShowingAd = true;
            SPmtDlg.showDialog(activity, mPmtInfo, (success) -> {
                SConfigsBase.setPopAdShowTimestamp(SDateTime.getEpochTime());
                if (mEventHandler != null) mEventHandler.onShowAdComplete();
                mPmtInfo = null;
                if (success) {
                    mIsShowingAd = false;
                } else {
                    SAdController.getInstance().askJoinMember(activity, false);
                }
            });
        } else {
            log("Can not show ad.");
            mLoadEpoch = 0;
            fetch();
            if (mEventHandler != null) mEventHandler.onNotReadyToShow();
        }
    }

    void askMemberOnFinished() {
        mIsShowingAd = false;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
}
